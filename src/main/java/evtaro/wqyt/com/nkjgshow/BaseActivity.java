/*
 * Watches for user inactivity and opens ScreenActivity once no key or touch has come for a set
 * time. onResume stamps lastOptionTime and starts a polling thread on runnable. onKeyUp and
 * dispatchTouchEvent refresh that stamp, and onPause and onDestroy clear isCheck so the loop ends.
 * Every 500 ms the thread reads the timeout from the DataHolder key "screen_play_time", where 0
 * turns it off. It launches only while "screen_gap" is also present, and isPause blocks a second
 * launch until the next resume.
 */
package evtaro.wqyt.com.nkjgshow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import evtaro.wqyt.com.nkjgshow.data.DataHolder;

public class BaseActivity extends Activity {
    /**
     * Keeps the polling loop alive; cleared by onPause and onDestroy.
     */
    private volatile boolean isCheck;
    /**
     * True while paused or right after a launch, so the loop does not start ScreenActivity twice.
     */
    private volatile boolean isPause;
    /** The polling thread of the latest resume; an older one ends at its next check. */
    private volatile Thread checker;
    private static final long STD_PLAY_TIME = 60 * 1000;
    /**
     * Current timeout in ms, 60000 until DataHolder supplies another value.
     */
    private long time = STD_PLAY_TIME;
    /**
     * Time of the last key or touch, protected so subclasses that handle keys themselves can stamp
     * it, as DetailsActivity's onKeyUp does.
     */
    protected long lastOptionTime;

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        isCheck = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lastOptionTime = System.currentTimeMillis();
        isPause = false;
        isCheck = true;
        // A new polling thread starts on every resume. The old one exits once onPause clears
        // isCheck, or once it is no longer the latest.
        checker = new Thread(runnable);
        checker.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastOptionTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isCheck = false;
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            while (isCheck && checker == Thread.currentThread()) {
                if (DataHolder.getInstance().isContain("screen_play_time")) {
                    time = (int) DataHolder.getInstance().getData("screen_play_time");
                }
                // A timeout of 0 disables the screensaver; the thread only idles in 500 ms steps
                // until the value changes or the loop ends.
                if (time == 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // Example: with time 10000 and the last input 10.5 s ago, 10500 > 10000, so
                // ScreenActivity opens, provided "screen_gap" has been stored.
                if (!isPause && System.currentTimeMillis() - lastOptionTime > time) {
                    if (DataHolder.getInstance().isContain("screen_gap")) {
                        // Set before startActivity so that later polls skip the launch until
                        // onResume clears it again.
                        isPause = true;
                        // After the launch the stored timeout is pulled and time falls back to the
                        // 60 s default.
                        DataHolder.getInstance().pullData("screen_play_time");
                        time = STD_PLAY_TIME;
                        startActivity(new Intent(BaseActivity.this, ScreenActivity.class));
                    }
                }
                try {
                    // Re-read after the check so that a value changed by the settings screen
                    // counts on the next pass.
                    if (DataHolder.getInstance().isContain("screen_play_time")) {
                        time = (int) DataHolder.getInstance().getData("screen_play_time");
                    }
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        lastOptionTime = System.currentTimeMillis();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch counts as user activity, the ones that a view consumes too.
        lastOptionTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(event);
    }
}
