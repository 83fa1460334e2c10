/*
 * Drives MainActivity against the shop server. The tests cover class browsing and paged goods
 * loading, the cache that fills the screen before the server answers, an expired login, error
 * replies, search, the user panel's mode switch and logout, and the update prompt with its
 * download check. They also cover compareVersion and the double BACK to leave. open() logs in and
 * waits for the first-level row; keyword() reads a label from it.
 */
package evtaro.wqyt.com.nkjgshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import shopserver.ShopServer;

public class MainActivityTest extends ShopTest {

    private MainActivity open() {
        logIn();
        // Four entries appear in the default mode: 搜索, two classes and 用户.
        assertTrue(host.until(() -> count("hv_suanji") == 4, 10000));
        // A user's first move comes after the 搜索 panel has settled.
        host.settle(700);
        return (MainActivity) host.current();
    }

    /**
     * Indexes 0 to 3 are the first level; once a class is focused, its second-level entries follow
     * from 4 on.
     */
    private String keyword(int n) {
        return ((TextView) host.view("keyword_txt", n)).getText().toString();
    }

    @Test
    public void browsesClassesAndPagesGoodsUntilAShortPage() {
        open();
        assertEquals("搜索 客厅 卧室 用户", keyword(0) + " " + keyword(1) + " " + keyword(2) + " " + keyword(3));
        focusSofas();
        // The first page holds 50 goods, and selecting position 44 asks for the next page. That
        // page brings 13 more, 63 in all, and being short marks the list as having no more.
        assertTrue(host.until(() -> count("img_grid") == 50, 10000));
        VerticalGridView grid = (VerticalGridView) host.view("img_grid", 0);
        grid.setSelectedPosition(44);
        assertTrue(host.until(() -> count("img_grid") == 63, 10000));
        assertTrue(MainActivity.sSelectedFurnitureFa2.isNoMore());
        // With no more goods, selecting near the end sends no further request, so page stays 3.
        grid.setSelectedPosition(60);
        host.settle(500);
        assertEquals(3, MainActivity.sSelectedFurnitureFa2.page);
        // The goods list is saved in prefs under the second-level class name, which the next test
        // reads back.
        assertTrue(prefs().getString("沙发", "").contains("布艺沙发 50"));
    }

    @Test
    public void cachedClassesAndFirstPageShowBeforeTheServerAnswers() {
        open();
        focusSofas();
        assertTrue(host.until(() -> count("img_grid") == 50, 10000));
        host.current().finish();
        host.settle(200);
        // With the server unreachable, only cached classes and the cached first page can fill the
        // screen, so 4 entries and 50 goods prove the cache is used.
        System.setProperty("shop.server", "http://127.0.0.1:1");
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(4, count("hv_suanji"));
        host.settle(700);
        focusSofas();
        host.settle(200);
        assertEquals(50, count("img_grid"));
    }

    @Test
    public void expiredLoginOnTheGoodsListLeadsBackToLogin() throws Exception {
        open();
        host.settle(500);
        // A new server from the same data file knows no token of this session, so the saved token
        // is refused and the app returns to login and drops it.
        ShopServer restarted = new ShopServer("stubs/shop.json");
        System.setProperty("shop.server", "http://127.0.0.1:" + restarted.start(0));
        try {
            focusSofas();
            assertTrue(host.until(() -> host.current() instanceof LoginActivity, 10000));
            assertFalse(prefs().contains("token"));
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void errorRepliesWithoutDataLeaveTheScreenAsItWas() throws Exception {
        open();
        host.view("keyword_txt", 1).requestFocus();
        assertTrue(host.until(() -> count("hv_suanji_2") == 2, 10000));
        replying(ERROR);
        // The goods of 沙发, the second level of 卧室, then a new start's dealer info.
        host.view("keyword_txt", 4).requestFocus();
        // The ERROR reply for 沙发's goods holds no list, so the grid stays empty.
        host.settle(300);
        assertEquals(0, count("img_grid"));
        // 卧室's classes come back as ERROR too, and hv_suanji_2 keeps the two entries it had.
        host.view("keyword_txt", 2).requestFocus();
        host.settle(300);
        assertEquals(2, count("hv_suanji_2"));
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.settle(300);
        // The new start's reply fails too, yet the four first-level entries still show.
        assertEquals(4, count("hv_suanji"));
    }

    @Test
    public void searchListsTheMatchingGoods() {
        open();
        host.view("keyword_txt", 0).requestFocus();
        host.settle(700);
        EditText search = (EditText) host.view("search_text", 0);
        // An empty search text lists nothing, while 茶几 matches five goods.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle(300);
        assertEquals(0, count("img_grid"));
        search.setText("茶几");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.until(() -> count("img_grid") == 5, 10000));
    }

    @Test
    public void userPanelSwitchesModeAndLogsOut() {
        open();
        host.view("keyword_txt", 3).requestFocus();
        host.settle(100);
        // person_type switches to mode 2 and saves it as type; MainActivity then restarts with
        // three entries, the second being 书房.
        host.view("person_type", 0).performClick();
        assertEquals("已切换为个人商城模式", ShadowToast.getTextOfLatestToast());
        assertTrue(host.until(() -> host.current() instanceof MainActivity && count("hv_suanji") == 3, 10000));
        assertEquals("书房", keyword(1));
        assertEquals(2, prefs().getInt("type", 1));
        host.view("keyword_txt", 2).requestFocus();
        host.settle(100);
        // logout removes the token and goes back to LoginActivity.
        host.view("logout", 0).performClick();
        assertTrue(host.until(() -> host.current() instanceof LoginActivity, 10000));
        assertFalse(prefs().contains("token"));
    }

    @Test
    public void olderInstallIsPromptedAndTheDownloadIsCheckedBeforeInstalling() {
        // The server offers 1.1 with force_update "1", so once the check's ProgressDialog is gone
        // the prompt hides its negative button.
        server.latestVersion = "1.1";
        server.forceUpdate = "1";
        open();
        assertTrue(host.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // The stand-in's file is no archive of this app: deleted, with the failure toast.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
        // Pressing update shows the download's ProgressDialog until the check fails.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(host.until(() -> "更新失败！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        File dir = host.current().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The failed file has been removed from the downloads folder.
        assertEquals(0, dir.list().length);

        // An archive of this app, signed like the installed one, is handed to the installer.
        String pkg = host.current().getPackageName();
        ShadowPackageManager pm = shadowOf(host.current().getPackageManager());
        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        archive.signatures = new Signature[]{new Signature("0a0b")};
        // The installed package and the archive info share one signature, which the check needs to
        // pass.
        pm.getInternalMutablePackageInfo(pkg).signatures = archive.signatures;
        ((MainActivity) host.current()).downloadAPK(System.getProperty("shop.server") + "/download/nkjgshow-1.1.apk");
        DownloadManager dm = (DownloadManager) host.current().getSystemService(Context.DOWNLOAD_SERVICE);
        // Request id 1 is taken as the download this call just enqueued; its destination path is
        // where the archive info is registered.
        String path = shadowOf(shadowOf(dm).getRequest(1)).getDestination().getPath();
        pm.setPackageArchiveInfo(path, archive);
        // host.outside collects intents leaving the app; the first must carry the downloaded
        // file's URI.
        assertTrue(host.until(() -> !host.outside.isEmpty(), 10000));
        assertEquals(Uri.fromFile(new File(path)), host.outside.get(0).getData());
    }

    @Test
    public void compareVersionRules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Parts are compared as numbers, so 10 beats 9, and 1.2 is lower than 1.2.1 because it
        // runs out of parts first.
        assertTrue(activity.compareVersion("1.10", "1.9") > 0);
        assertTrue(activity.compareVersion("1.2", "1.2.1") < 0);
        assertEquals(0, activity.compareVersion("1.0", "1.0"));
    }

    @Test
    public void secondBackWithinTwoSecondsLeaves() {
        MainActivity activity = open();
        // The version check's ProgressDialog is still the latest dialog, and BACK works with it
        // open.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.key(KeyEvent.KEYCODE_BACK);
        // The first BACK only toasts and leaves the activity running; the second, straight after,
        // finishes it.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
