/*
 * Tests the screensaver. Its settings panel in DetailsActivity saves a playlist, gap and music to
 * prefs and DataHolder, and after the idle time ScreenActivity takes over. The tests also check
 * that taps reset that wait, that the dealer's pictures replace an empty saved playlist, that
 * music loads without holding up the screen, and that an expired token leads to login. ShopTest
 * clears the DataHolder keys used here after each test.
 */
package evtaro.wqyt.com.nkjgshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import evtaro.wqyt.com.nkjgshow.data.DataHolder;

public class ScreenActivityTest extends ShopTest {

    /** Opens the screensaver settings from the details of the goods cell at position. */
    private void openSettings(int position) {
        openDetails(position);
        host.key(KeyEvent.KEYCODE_ENTER);
        host.view("btn_settings_screen", 0).performClick();
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.layout_setting_screen).getVisibility());
        // The wait lets the speed and music lists fill before name indexes are used.
        host.settle(200);
    }

    @Test
    public void speedSavesThePlaylistFromTheCurrentProductAndNoneTurnsItOff() {
        openSettings(1);
        // Choosing 2秒 saves the 50 pictures from the current product as JSON, a 2000 ms gap and a
        // screen_play_time of 10000.
        host.view("name", 2).performClick();
        List<String> playlist = new Gson().fromJson(prefs().getString("screen", ""), List.class);
        assertEquals(50, playlist.size());
        assertTrue(playlist.get(0).endsWith("/img/43A047.png"));
        assertTrue(playlist.get(49).endsWith("/img/E53935.png"));
        assertEquals(2000, prefs().getInt("screen_gap", 0));
        assertEquals(10000, DataHolder.getInstance().getData("screen_play_time"));
        // 无 sets screen_play_time to 0, and BACK then closes the panel.
        host.view("name", 0).performClick();
        assertEquals(0, DataHolder.getInstance().getData("screen_play_time"));
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, host.current().findViewById(R.id.layout_setting_screen).getVisibility());
    }

    @Test
    public void afterTheIdleTimeTheScreensaverShowsThePlaylistWithTheChosenMusic() {
        openSettings(0);
        // Speeds 无 1秒 2秒 3秒 5秒, then the dealer's music 无 1 2.
        host.view("name", 1).performClick();
        // Index 1 chooses 1秒. Index 6 is the dealer's track 1, saved by URL as music_sel.
        host.view("name", 6).performClick();
        String music = prefs().getString("music_sel", "");
        assertTrue(music.endsWith("/music/rain.wav"));
        // After the idle wait ScreenActivity takes over, and the pictures change in turn.
        assertTrue(host.until(() -> host.current() instanceof ScreenActivity, 15000));
        assertTrue(host.until(() -> shows("screen", "E53935"), 5000));
        assertTrue(host.until(() -> shows("screen", "1E88E5"), 5000));
        // mediaPlayer is read by reflection to check that it plays the chosen track in a loop.
        MediaPlayer player = ReflectionHelpers.getField(host.current(), "mediaPlayer");
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(DataSource.toDataSource(music), shadowOf(player).getDataSource());

        // The next start of MainActivity restores the saved settings.
        DataHolder.getInstance().pullData("screen_gap");
        DataHolder.getInstance().pullData("screen_music");
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(1000, DataHolder.getInstance().getData("screen_gap"));
        assertEquals(music, DataHolder.getInstance().getData("screen_music"));
    }

    /** A tap in the middle of the view, as the touch screen hands it to the current screen. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates is where the current activity receives the touch.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        host.current().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.current().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapsOnAButtonKeepTheScreensaverAway() {
        logIn();
        host.settle(700);
        DataHolder.getInstance().putData("screen_gap", 1000);
        // Ten taps 300 ms apart span 3 s, longer than the 1500 ms wait. Only a reset on each tap
        // keeps MainActivity showing, and after the taps stop ScreenActivity comes.
        DataHolder.getInstance().pushData("screen_play_time", 1500);
        View search = host.view("keyword_txt", 0);
        for (int i = 0; i < 10; i++) {
            tap(search);
            host.settle(300);
        }
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(host.until(() -> host.current() instanceof ScreenActivity, 5000));
    }

    @Test
    public void anEmptySavedPlaylistGivesWayToTheDealersAndAnErrorReplyChangesNothing() throws Exception {
        logIn();
        // An empty saved playlist makes ScreenActivity show the dealer's pictures instead.
        prefs().edit().putString("screen", "[]").commit();
        host.start(new Intent(RuntimeEnvironment.getApplication(), ScreenActivity.class));
        assertTrue(host.until(() -> shows("screen", "3F51B5"), 10000));
        replying(ERROR);
        // The ERROR reply leaves the screensaver open and unchanged.
        host.start(new Intent(RuntimeEnvironment.getApplication(), ScreenActivity.class));
        host.settle(500);
        assertTrue(host.current() instanceof ScreenActivity);
    }

    @Test
    public void theScreenDoesNotWaitForTheMusicToLoad() {
        logIn();
        String server = System.getProperty("shop.server");
        DataHolder.getInstance().putData("screen_list", new ArrayList<>(Collections.singletonList(server + "/img/E53935.png")));
        DataHolder.getInstance().putData("screen_music", server + "/music/rain.wav");
        // Every source takes 3000 ms to prepare, with a duration that never ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 3000));
        long before = SystemClock.uptimeMillis();
        host.start(new Intent(RuntimeEnvironment.getApplication(), ScreenActivity.class));
        // The start returns in under those 3000 ms, so preparing the music does not hold up the
        // screen.
        assertTrue(SystemClock.uptimeMillis() - before < 3000);
        MediaPlayer player = ReflectionHelpers.getField(host.current(), "mediaPlayer");
        assertTrue(host.until(player::isPlaying, 10000));
    }

    @Test
    public void expiredLoginLeadsBackToLogin() {
        // The server rejects this token, so ScreenActivity removes it and opens login.
        prefs().edit().putString("token", "expired").commit();
        host.start(new Intent(RuntimeEnvironment.getApplication(), ScreenActivity.class));
        assertTrue(host.until(() -> host.current() instanceof LoginActivity, 10000));
        assertFalse(prefs().contains("token"));
    }
}
