/*
 * Splash screen that waits 3 s and then opens MainActivity if a token is stored in the "tv"
 * preferences, or LoginActivity if not. It finishes itself afterwards, so back does not return to
 * it.
 */
package evtaro.wqyt.com.nkjgshow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

public class LaunchActivity extends Activity {
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = getSharedPreferences("tv", MODE_PRIVATE);
                // The empty default means that a missing token leads to the login screen.
                if (prefs.getString("token", "").length() > 0) {
                    startActivity(new Intent(LaunchActivity.this, MainActivity.class));
                } else {
                    startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
                }
                finish();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash before the 3 s are up opens no further screen.
        handler.removeCallbacksAndMessages(null);
    }
}
