/*
 * Checks LaunchActivity's timed hand-off. nextScreen sets up a new activity, advances the main
 * looper 2900 ms and expects nothing started, then advances 200 ms more and returns the class
 * started, so the switch falls between 2900 and 3100 ms. LoginActivity follows when prefs "tv"
 * hold no token, MainActivity when they hold one.
 */
package evtaro.wqyt.com.nkjgshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private String nextScreen() {
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        // Looper time is virtual, so these idles cost no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void opensLoginWithoutTokenAndMainWithOne() {
        assertEquals(LoginActivity.class.getName(), nextScreen());
        RuntimeEnvironment.getApplication().getSharedPreferences("tv", Context.MODE_PRIVATE)
                .edit().putString("token", "t").commit();
        // A second, new LaunchActivity reads the token committed just before it.
        assertEquals(MainActivity.class.getName(), nextScreen());
    }
}
