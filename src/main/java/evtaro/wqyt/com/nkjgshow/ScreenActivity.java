/*
 * Runs a full-screen slideshow of image URLs with optional looping background music. onCreate
 * first reads the interval, the image list and the music from the shared DataHolder. Where those
 * are missing, it falls back to JSON saved in the "tv" preferences. It then calls play at once and
 * asks the server for dealer info using the saved token. play starts a background loop that posts
 * an image load to the UI thread every gap milliseconds and advances a wrapping index, and it
 * prepares the music stream asynchronously. onDestroy stops that loop through isShow and releases
 * the player.
 */
package evtaro.wqyt.com.nkjgshow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import evtaro.wqyt.com.nkjgshow.data.DataHolder;
import evtaro.wqyt.com.nkjgshow.presenter.ScreenObj;
import evtaro.wqyt.com.nkjgshow.request.GsonRequest;
import evtaro.wqyt.com.nkjgshow.request.Requestor;

/**
 * 图片播放和音乐播放
 */

public class ScreenActivity extends Activity {

    /**
     * Image URLs shown in turn; null until found in DataHolder, the preferences or the server
     * reply, and read by the UI-thread posts of the slideshow thread.
     */
    private ArrayList<String> screen;
    private String music;
    private ImageView screenImage;
    private MediaPlayer mediaPlayer;
    /**
     * Keeps the slideshow thread looping; play sets it and onDestroy clears it, and it is read
     * from the background thread, hence volatile.
     */
    private volatile boolean isShow;
    /**
     * Time of the last posted image change in milliseconds; starting at 0 makes the first loop
     * pass change the image at once.
     */
    private long lastTime;
    private Gson gson = new Gson();
    /**
     * Milliseconds between image changes, 2000 unless DataHolder holds "screen_gap".
     */
    private int gap = 2000;
    private String token;
    private SharedPreferences mSp;
    /**
     * Position of the next image in screen; it wraps to 0 past the end and is only changed on the
     * UI thread.
     */
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        screenImage = findViewById(R.id.screen);
        mediaPlayer = new MediaPlayer();
        mSp = getSharedPreferences("tv", MODE_PRIVATE);
        token = mSp.getString("token", "");
        String screenJson = mSp.getString("screen", null);
        String musicJson = mSp.getString("music", null);
        if (DataHolder.getInstance().isContain("screen_gap")) {
            // The cast needs the value stored under "screen_gap" to be an Integer.
            gap = (int) DataHolder.getInstance().getData("screen_gap");
        }
        if (DataHolder.getInstance().isContain("screen_list")) {
            screen = (ArrayList<String>) DataHolder.getInstance().getData("screen_list");
        } else if (screenJson != null) {
            // Parsed into a raw ArrayList, so a JSON array of strings gives a list of strings; it
            // is then cached in DataHolder so later starts skip the parse.
            screen = gson.fromJson(screenJson, ArrayList.class);
            DataHolder.getInstance().putData("screen_list", screen);
        }
        if (DataHolder.getInstance().isContain("screen_music")) {
            music = (String) DataHolder.getInstance().getData("screen_music");
        } else if (musicJson != null) {
            // Only the first saved music URL is used; a null or empty list leaves music null, so
            // play starts no audio.
            ArrayList<String> musics = gson.fromJson(musicJson, ArrayList.class);
            if (musics != null && musics.size() > 0) {
                music = musics.get(0);
            }
        }
        // play runs before the request, so a cached list starts showing without waiting for the
        // network.
        play();
        Map<String, String> params = new HashMap<>();
        // The token is an empty string when none was saved.
        params.put("user_token", token);
        GsonRequest<ScreenObj> request = new GsonRequest<>("https://shop.example/api/factorygoods/tv_dealer_info", ScreenObj.class, params, new Response.Listener<ScreenObj>() {
            @Override
            public void onResponse(ScreenObj response) {

                if (response == null) {
                    return;
                }
                boolean update = false;
                // Error code "233" wipes every saved preference, the token included, and replaces
                // this screen with the login screen.
                if ("233".equals(response.err)) {
                    mSp.edit().clear().commit();
                    Toast.makeText(ScreenActivity.this, "用户登录过期，请重新登录", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(ScreenActivity.this, LoginActivity.class));
                    finish();
                    return;
                }
                // A reply without data leaves the slideshow and the saved music as they are.
                if (response.data == null) {
                    return;
                }
                // Saves the server's music list for the next start; the music already set for this
                // session is not changed.
                mSp.edit().putString("music", gson.toJson(response.data.musicUrl)).apply();

                // The reply's images are used only when no list was loaded or the loaded one is
                // empty; a non-empty cached list is kept.
                if (screen == null) {
                    update = true;
                    screen = response.data.screenSaver;
                } else if (screen.size() == 0) {
                    if (!response.data.screenSaver.equals(screen)) {
                        update = true;
                        screen = response.data.screenSaver;
                    }
                }
                // play is called again only when the list was replaced.
                if (update) {
                    play();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        Requestor.getInstance(this).addRequest(request);
    }

    /**
     * Starts the image loop and then the music, both only when screen has items, so music never
     * plays without a slideshow.
     */
    private void play() {
        isShow = true;
        // An empty list shows nothing, like a missing one, until the server's list replaces it.
        if (screen != null && !screen.isEmpty()) {
            System.out.println("lmr screen: "+screen.get(index));
        }
        if (screen != null && !screen.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isShow) {
                        // The check runs once after each 500 ms sleep, so with gap 2000 the image
                        // changes roughly every 2.0 to 2.5 seconds.
                        if (System.currentTimeMillis() - lastTime > gap) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Glide.with(ScreenActivity.this).load(screen.get(index))
                                            .animate(R.anim.pic_anim)
                                            .centerCrop()
                                            .into(screenImage);
                                    // With three images, index goes 0, 1, 2 and then back to 0.
                                    index ++;
                                    if (index >= screen.size()) {
                                        index = 0;
                                    }
                                }
                            });
                            // Stamped on the background thread when the load is posted, not when
                            // the image finishes loading.
                            lastTime = System.currentTimeMillis();

                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

            // The value "0" is treated like no music at all.
            if (music == null || music.equals("0")) {
                return;
            }
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.setLooping(true);

                mediaPlayer.setDataSource(music);
                // The stream is made ready off the UI thread; playback starts once it is.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (!mp.isPlaying()) {
                            mp.start();
                        }
                    }
                });
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The slideshow thread leaves its loop after its current sleep; image loads already posted
        // may still run.
        isShow = false;
        if (mediaPlayer != null) {
            // The player is stopped and released here and is not used afterwards.
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }
}
