/*
 * Tests ShopActivity, opened from the details overlay's shop button or with a shop_id extra. It
 * shows the shop's title and a grid loaded page by page, and its details hide the shop button. An
 * error reply leaves the grid empty.
 */
package evtaro.wqyt.com.nkjgshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShopActivityTest extends ShopTest {

    @Test
    public void goToShopListsTheShopsGoodsPageByPageAndOpensDetailsWithoutTheShopButton() {
        openDetails(0);
        host.key(KeyEvent.KEYCODE_ENTER);
        host.view("btn_details_gotoshop", 0).performClick();
        assertTrue(host.until(() -> host.current() instanceof ShopActivity, 10000));
        assertEquals("北欧家居馆", ((TextView) host.view("shop_title", 0)).getText());
        assertTrue(host.until(() -> count("shop_grid") == 50, 10000));
        ((VerticalGridView) host.view("shop_grid", 0)).setSelectedPosition(45);
        // Selecting position 45 of 50 loads a second page of 16, 66 in all. That short page ends
        // paging, so the count is still 66 after settling.
        assertTrue(host.until(() -> count("shop_grid") == 66, 10000));
        host.settle(300);
        assertEquals(66, count("shop_grid"));
        // The second cell opens DetailsActivity without the shop button, showing that product's
        // first picture.
        host.view("front_image", 1).performClick();
        assertTrue(host.until(() -> host.current() instanceof DetailsActivity, 10000));
        assertEquals(View.GONE, host.current().findViewById(R.id.btn_details_gotoshop).getVisibility());
        assertTrue(host.until(() -> shows("show_image", "43A047"), 10000));
    }

    @Test
    public void anErrorReplyWithoutCardsLeavesTheGridEmpty() throws Exception {
        replying(ERROR);
        // The shop_id extra alone starts the screen, and the ERROR reply gives no cards.
        host.start(new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("shop_id", "s1"));
        host.settle(500);
        assertEquals(0, count("shop_grid"));
    }
}
