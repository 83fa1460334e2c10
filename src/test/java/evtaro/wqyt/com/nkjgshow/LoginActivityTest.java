/*
 * Tests LoginActivity against the shop server. The IME action on the password field logs in, saves
 * the token and opens MainActivity. An empty password sends nothing, a wrong one toasts and saves
 * nothing, and an unreachable server toasts the network error while the token stays absent.
 */
package evtaro.wqyt.com.nkjgshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ShopTest {

    /**
     * Starts the login screen and fills both fields; the view index 0 picks the first view with
     * that id name.
     */
    private void openLogin(String phone, String password) {
        host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) host.view("et_phone", 0)).setText(phone);
        ((EditText) host.view("et_passwd", 0)).setText(password);
    }

    @Test
    public void doneOnThePasswordLogsInAndOpensMain() {
        openLogin("13800000000", "123456");
        EditText password = (EditText) host.view("et_passwd", 0);
        // Passing the field's own IME option stands for pressing the keyboard's action key.
        password.onEditorAction(password.getImeOptions());
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 10000));
        // The token the server hands out and the app saves is 36 characters long.
        assertEquals(36, prefs().getString("token", "").length());
    }

    @Test
    public void wrongPasswordShowsTheToastAndEmptyFieldsSendNothing() {
        openLogin("13800000000", "");
        host.view("btn_login", 0).performClick();
        host.settle(300);
        // No dialog appears, so the empty password is stopped before any request.
        assertNull(ShadowDialog.getLatestDialog());

        openLogin("13800000000", "654321");
        host.view("btn_login", 0).performClick();
        assertTrue(host.until(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(prefs().contains("token"));
        assertTrue(host.current() instanceof LoginActivity);
    }

    @Test
    public void unreachableServerShowsTheNetworkError() {
        // Port 1 on the loopback accepts no connection, and Requestor sends every URL there from
        // now on.
        System.setProperty("shop.server", "http://127.0.0.1:1");
        openLogin("13800000000", "123456");
        host.view("btn_login", 0).performClick();
        assertTrue(host.until(() -> "网络错误！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(prefs().contains("token"));
    }
}
