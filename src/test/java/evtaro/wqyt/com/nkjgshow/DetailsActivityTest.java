/*
 * Robolectric tests of DetailsActivity. It is reached either from MainActivity's goods grid
 * through openDetails, or by pushing a FurnitureItem list under DataHolder's "data" key before
 * starting it. The tests check which picture and text show as D-pad keys and horizontal swipes
 * move through one product's pictures and through the products. They also check that paging stops
 * at both ends and what the overlay shows: its tabs, a QR code or none, and the shop button gone
 * under type 2.
 */
package evtaro.wqyt.com.nkjgshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import evtaro.wqyt.com.nkjgshow.data.DataHolder;
import evtaro.wqyt.com.nkjgshow.presenter.FurnitureItem;
import host.AppHost;

public class DetailsActivityTest extends ShopTest {
    /**
     * Sends down, move and up events 20 ms apart at height 10 through the current activity, with
     * the move at the midpoint, so swipe(250, 50) passes x 150 on its way left.
     */
    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            host.current().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 10, 0));
        }
    }

    private String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheClickedProductThenKeysAndSwipesChangeIt() {
        openDetails(2);
        // 布艺沙发 3: its pictures are the series' colours turned by two.
        assertTrue(host.until(() -> AppHost.picture((ImageView) host.view("show_image", 0)) != null, 10000));
        // The first picture is checked only once loading has produced one; toNextDetail shows
        // because this product has more than one picture.
        assertTrue(shows("show_image", "1E88E5"));
        assertEquals(View.VISIBLE, host.view("toNextDetail", 0).getVisibility());
        // From 1E88E5, UP shows E53935 and two DOWNs then show 43A047; each wait allows for the
        // image to load.
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(host.until(() -> shows("show_image", "E53935"), 10000));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.until(() -> shows("show_image", "43A047"), 10000));
        // A leftward swipe from 250 to 50 goes back to 1E88E5, and the rightward one returns to
        // 43A047, so the two swipes move in opposite directions.
        swipe(250, 50);
        assertTrue(host.until(() -> shows("show_image", "1E88E5"), 10000));
        swipe(50, 250);
        assertTrue(host.until(() -> shows("show_image", "43A047"), 10000));
        // RIGHT moves to the next product, whose description names 布艺沙发 4 and its shop.
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(host.until(() -> shows("show_image", "E53935"), 10000));
        assertEquals("北欧家居馆出品的布艺沙发 4。", text(R.id.tv_details_details));
    }

    private void openList(FurnitureItem... items) {
        ArrayList<FurnitureItem> list = new ArrayList<>();
        for (FurnitureItem item : items) {
            item.introduce = "介绍" + item.Id;
            list.add(item);
        }
        DataHolder.getInstance().pushData("data", list);
        host.start(new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class));
    }

    @Test
    public void productPagingStopsAtBothEndsAndOnePictureHasNoArrows() {
        openList(new FurnitureItem("a", "http://127.0.0.1:1/a.png"), new FurnitureItem("b", "http://127.0.0.1:1/b.png"));
        // LEFT on the first product leaves it in place, and two RIGHTs stop at b. Each item has
        // one picture, so the arrow is GONE.
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("介绍a", text(R.id.tv_details_details));
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("介绍b", text(R.id.tv_details_details));
        assertEquals(View.GONE, host.current().findViewById(R.id.toNextDetail).getVisibility());
    }

    @Test
    public void overlayShowsTabsAndTheQrCodeOrNoneForAnEmptyParameter() {
        // Type 2 is committed before the activity starts so the activity sees it and hides the
        // shop button.
        prefs().edit().putInt("type", 2).commit();
        openList(new FurnitureItem("a", "http://127.0.0.1:1/a.png", "详情a", "goods_id=a"),
                new FurnitureItem("b", "http://127.0.0.1:1/b.png", "详情b", ""));
        assertEquals(View.GONE, host.current().findViewById(R.id.btn_details_gotoshop).getVisibility());
        // ENTER opens the overlay on the detail text; focusing intr_txt switches it to the
        // introduction.
        host.key(KeyEvent.KEYCODE_ENTER);
        assertEquals("详情a", text(R.id.tv_details_details));
        host.view("intr_txt", 0).requestFocus();
        assertEquals("介绍a", text(R.id.tv_details_details));
        BitmapDrawable qr = (BitmapDrawable) ((ImageView) host.view("tv_scan_code", 0)).getDrawable();
        // The QR code of the first item's goods_id parameter is drawn 800 pixels wide.
        assertEquals(800, qr.getBitmap().getWidth());
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, host.current().findViewById(R.id.layout_details_details).getVisibility());

        // The second item's parameter is empty; a click on its picture opens the overlay with the
        // detail tab but no QR frame.
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.view("show_image", 0).performClick();
        assertNotNull(host.view("detail_txt", 0));
        assertEquals(View.GONE, host.current().findViewById(R.id.tv_scan_code_frame).getVisibility());
    }
}
