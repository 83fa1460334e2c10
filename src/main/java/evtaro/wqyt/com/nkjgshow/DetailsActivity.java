/*
 * Shows one product from the list that DataHolder holds under "data": its picture, text, an
 * optional QR code and a panel that configures the screensaver. mProductIndex picks the product
 * and mIndex its picture; updateProduct and switchPicture change them and refreshItem redraws.
 * onKeyUp routes D-pad keys by mode: details overlay shown, settings panel shown, or plain
 * browsing, where left/right change product and up/down change picture. The two
 * SettingScreenAdapter lists write the slide gap, image list, music and timeout into DataHolder
 * and the "tv" preferences, which BaseActivity's polling thread reads before it opens
 * ScreenActivity.
 */
package evtaro.wqyt.com.nkjgshow;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.ArrayList;

import evtaro.wqyt.com.nkjgshow.adapter.SettingScreenAdapter;
import evtaro.wqyt.com.nkjgshow.data.DataHolder;
import evtaro.wqyt.com.nkjgshow.presenter.FurnitureItem;
import evtaro.wqyt.com.nkjgshow.qrcode.CodeUtils;
import evtaro.wqyt.com.nkjgshow.request.Requestor;
import androidx.leanback.widget.VerticalGridView;

public class DetailsActivity extends BaseActivity implements View.OnClickListener,
        GestureDetector.OnGestureListener {

    private TextView mDetailsTextView;
    private ArrayList<FurnitureItem> mFurnitureItems;
    private int mProductIndex = 0;
    private int mIndex = 0;
    private ImageView mMainImageView;
    private View mDetailsView;
    private SharedPreferences mSp;
    private ImageView qrCode;
    private FrameLayout frameLayout;

    private GestureDetector gestureDetector = null;//手势识别

    private static final int LEFT = 1;
    private static final int RIGHT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // The "tv" preferences hold the account type, the music list, the chosen music, the screen
        // image list and the gap.
        mSp = getSharedPreferences("tv", MODE_PRIVATE);
        mDetailsView = findViewById(R.id.layout_details_details);
        settingScreen = findViewById(R.id.layout_setting_screen);
        mMainImageView = findViewById(R.id.show_image);
        // The shop button is hidden for PERSON_SHOPPING accounts; with no stored "type" the
        // account counts as WEIXIN_SHOPPING. The "shopHidden" extra below hides it as well.
        if (mSp.getInt("type", LoginActivity.WEIXIN_SHOPPING) == LoginActivity.PERSON_SHOPPING) {
            findViewById(R.id.btn_details_gotoshop).setVisibility(View.GONE);
        }
        mDetailsTextView = findViewById(R.id.tv_details_details);
        // The "index" extra picks the starting product, 0 if absent; every later lookup assumes
        // mFurnitureItems holds that index.
        mProductIndex = getIntent().getIntExtra("index", 0);
        mFurnitureItems = (ArrayList<FurnitureItem>) DataHolder.getInstance().pullData("data");
        gestureDetector = new GestureDetector(this);//创建手势识别
        mMainImageView.setOnClickListener(this);
        if (getIntent().getBooleanExtra("shopHidden", false)) {
            findViewById(R.id.btn_details_gotoshop).setVisibility(View.GONE);
        }
        // Runs before the adapters are built, since it only touches the image, text and arrow
        // views.
        updateProduct(mProductIndex);
        // Each option is a gap in ms plus a label. The first ("无", none) still carries 1000 ms,
        // but choosing index 0 sets the timeout to 0 instead.
        ArrayList<SettingScreenAdapter.SettingsTime> list = new ArrayList<>();
        list.add(new SettingScreenAdapter.SettingsTime(1000, "无"));
        list.add(new SettingScreenAdapter.SettingsTime(1000, "1秒"));
        list.add(new SettingScreenAdapter.SettingsTime(2000, "2秒"));
        list.add(new SettingScreenAdapter.SettingsTime(3000, "3秒"));
        list.add(new SettingScreenAdapter.SettingsTime(5000, "5秒"));
        settingScreenAdapter = new SettingScreenAdapter(list, this);
        settingScreenAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row position is read from the Integer tag on the row's name view; rows
                // without such a tag are ignored.
                if (v.findViewById(R.id.name).getTag() instanceof Integer) {
                    int index = (Integer) v.findViewById(R.id.name).getTag();
                    System.out.println("lmr settingScreenAdapter index : " + index);
                    settingScreenAdapter.setSelectIndex(index);
                    // Stores the image rotation and the gap for the chosen option before the
                    // timeout is set.
                    clickFocusItem(settingScreenAdapter.getItem(index));
                    speedIndex = index;
                    // Index 0 pushes 0, which makes BaseActivity's loop idle; any other index arms
                    // a 10 s timeout. Example: picking "3秒" stores gap 3000 and timeout 10000.
                    if (index == 0) {
                        DataHolder.getInstance().pushData("screen_play_time", 0);
                    } else {
                        DataHolder.getInstance().pushData("screen_play_time", 1000 * 10);
                        Toast.makeText(DetailsActivity.this, "已设置轮播速度，静止10秒自动进入屏保", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        settingsScreenIndex = settingScreenAdapter.getSelectIndex();
        // "music" holds a JSON array of strings. Entry 0 becomes the "无" row and the others are
        // labelled by position, so ["a","b","c"] gives rows 无, 1 and 2. With no stored list the
        // music grid is empty.
        String strJsonList = mSp.getString("music", null);
        ArrayList<SettingScreenAdapter.SettingsTime> timeList = new ArrayList<>();
        if (strJsonList != null) {
            Gson gson = new Gson();
            ArrayList<String> musicList = gson.fromJson(strJsonList, ArrayList.class);
            for (int i = 0; i < musicList.size(); i++) {
                if (i == 0) {
                    timeList.add(new SettingScreenAdapter.SettingsTime("无", musicList.get(i)));
                } else {
                    timeList.add(new SettingScreenAdapter.SettingsTime(i + "", musicList.get(i)));
                }
            }
        }
        settingMusicAdapter = new SettingScreenAdapter(timeList, this);
        settingMusicAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.findViewById(R.id.name).getTag() instanceof Integer) {
                    int index = (Integer) v.findViewById(R.id.name).getTag();
                    System.out.println("lmr settingMusicAdapter index : " + index + " screen: " + speedIndex);
                    settingMusicAdapter.setSelectIndex(index);
                    // Row 0 stores "0" as screen_music and leaves "music_sel" unchanged; other
                    // rows store the row's music string in both places.
                    if (index == 0) {
                        DataHolder.getInstance().putData("screen_music", "0");
                    } else {
                        DataHolder.getInstance().putData("screen_music", settingMusicAdapter.getItem(index).music);
                        mSp.edit().putString("music_sel", settingMusicAdapter.getItem(index).music).apply();
                    }
                    // speedIndex starts at -1, so picking music before any speed still arms the
                    // 10 s timeout.
                    if (speedIndex != 0) {
                        DataHolder.getInstance().pushData("screen_play_time", 1000 * 10);
                        Toast.makeText(DetailsActivity.this, "已设置背景音乐，静止10秒自动进入播放", Toast.LENGTH_SHORT).show();
                    } else {
                        // With speed 无 chosen, picking music turns the timeout off.
                        DataHolder.getInstance().pushData("screen_play_time", 0);
                    }
                }
            }
        });
        // The same local variable serves both grids: first the speed list, then the music list.
        VerticalGridView verticalGridView = findViewById(R.id.speece_list);
        verticalGridView.setAdapter(settingScreenAdapter);
        verticalGridView = findViewById(R.id.music_list);
        verticalGridView.setAdapter(settingMusicAdapter);
        // Focusing a tab swaps the text: detail_txt shows the product's detail, intr_txt its
        // introduce text.
        findViewById(R.id.detail_txt).setOnFocusChangeListener(onFocusChangeListener);
        findViewById(R.id.intr_txt).setOnFocusChangeListener(onFocusChangeListener);
        qrCode = findViewById(R.id.tv_scan_code);
        frameLayout = findViewById(R.id.tv_scan_code_frame);
        System.out.println("mFurnitureItem.qrcode: " + mFurnitureItems.get(mProductIndex).qrcode);
    }

    /**
     * Shows the QR frame only when asked to and when the current product's qrcode is non-empty;
     * otherwise frame and image are hidden. The bitmap is rebuilt each time it is shown.
     */
    private void isDisplayQrCode(boolean isDisplay) {
        if (isDisplay) {
            if (!mFurnitureItems.get(mProductIndex).qrcode.isEmpty()) {
                frameLayout.setVisibility(View.VISIBLE);
                qrCode.setVisibility(View.VISIBLE);
                createQRCode(mFurnitureItems.get(mProductIndex).qrcode);
            } else {
                frameLayout.setVisibility(View.GONE);
                qrCode.setVisibility(View.GONE);
            }
        } else {
            frameLayout.setVisibility(View.GONE);
            qrCode.setVisibility(View.GONE);
        }

    }

    /**
     * 创建二维码，内容为传递的参数
     */
    private void createQRCode(String code) {
        //利用二维码工具类得到生成的带有二维码的图像模型
        Bitmap bitmap = CodeUtils.createQRCode(code, 800, null);
        //在界面上显示图像
        qrCode.setImageBitmap(bitmap);
    }

    /**
     * Steps one product forward or back and stops at the ends without wrapping. At the last index
     * a "next" request does nothing.
     */
    private void updateProduct(boolean next) {
        if (next && mProductIndex < mFurnitureItems.size() - 1) {
            updateProduct(mProductIndex + 1);
        } else if (!next && mProductIndex > 0) {
            updateProduct(mProductIndex - 1);
        }
    }

    /**
     * mIndex goes back to 0, so a new product opens on its first picture. The picture arrows are
     * hidden when the product has exactly one image.
     */
    private void updateProduct(int productIndex) {
        mProductIndex = productIndex;
        mIndex = 0;
        refreshItem();
        if (mFurnitureItems.get(productIndex).imgList.size() == 1) {
            findViewById(R.id.toNextDetail).setVisibility(View.GONE);
            findViewById(R.id.toPreDetail).setVisibility(View.GONE);
        } else {
            findViewById(R.id.toNextDetail).setVisibility(View.VISIBLE);
            findViewById(R.id.toPreDetail).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending requests tagged "DetailsActivity".
        Requestor.getInstance(this).clearRequest("DetailsActivity");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the gesture detector first, so that a fling switches the picture. The
        // activity's own handling runs only when that returns false.
        boolean result = gestureDetector.onTouchEvent(event);
        if (!result) {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    private SettingScreenAdapter settingScreenAdapter;
    private SettingScreenAdapter settingMusicAdapter;
    /**
     * -1 until a speed row is picked, so music choices before then still arm the timeout.
     */
    private int speedIndex = -1;

    /**
     * Builds the list of every product's first image, starting at the current product and
     * wrapping. With 4 products and index 2 the order is 2, 3, 0, 1. The list goes to prefs
     * "screen" as JSON and to DataHolder "screen_list"; the gap goes to both under "screen_gap",
     * which BaseActivity needs before it launches ScreenActivity.
     */
    private void clickFocusItem(SettingScreenAdapter.SettingsTime settingsTime) {
        ArrayList<String> strings = new ArrayList<>();
        int screenIndex = mProductIndex;
        for (int i = 0; i < mFurnitureItems.size(); i++) {
            strings.add(mFurnitureItems.get(screenIndex).imgList.get(0));
            screenIndex++;
            if (screenIndex == mFurnitureItems.size()) {
                screenIndex = 0;
            }
        }
        Gson gson = new Gson();
        mSp.edit().putString("screen", gson.toJson(strings)).apply();
        mSp.edit().putInt("screen_gap", settingsTime.gapTime).apply();
        DataHolder.getInstance().putData("screen_gap", settingsTime.gapTime);
        DataHolder.getInstance().putData("screen_list", strings);
    }

    private int settingsScreenIndex = -1;
    private int settingsMusicIndex = -1;
    private View settingScreen;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Stamped here because several branches return without super.onKeyUp, which would
        // otherwise be the only place BaseActivity resets the idle timer.
        lastOptionTime = System.currentTimeMillis();
        // Overlay mode: the details panel is on screen.
        if (mDetailsView.getVisibility() == View.VISIBLE) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // When focus is on none of the four overlay controls, left pulls it to the
                    // settings button and right to the detail tab; otherwise the key goes to
                    // normal focus handling.
                    if (!findViewById(R.id.detail_txt).isFocused()
                            && !findViewById(R.id.intr_txt).isFocused()
                            && !findViewById(R.id.btn_details_gotoshop).isFocused()
                            && !findViewById(R.id.btn_settings_screen).isFocused()) {
                        findViewById(R.id.btn_settings_screen).requestFocus();
                        return true;
                    } else {
                        return super.onKeyUp(keyCode, event);
                    }
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!findViewById(R.id.detail_txt).isFocused()
                            && !findViewById(R.id.intr_txt).isFocused()
                            && !findViewById(R.id.btn_details_gotoshop).isFocused()
                            && !findViewById(R.id.btn_settings_screen).isFocused()) {
                        findViewById(R.id.detail_txt).requestFocus();
                        return true;
                    } else {
                        return super.onKeyUp(keyCode, event);
                    }
                // Up and down are consumed so that they do nothing while the overlay is shown.
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return true;
                // Back closes the overlay instead of leaving the activity.
                case KeyEvent.KEYCODE_BACK:
                    toggleDetails();
                    return true;
                default:
                    return super.onKeyUp(keyCode, event);
            }
        }
        // Settings mode: back closes the panel and other keys pass on so the grids can use them.
        if (settingScreen.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                toggleSettingsScreen();
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }
        // Browsing mode: left/right change product and up/down cycle its pictures.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                updateProduct(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                updateProduct(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                switchPicture(LEFT);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchPicture(RIGHT);
                return true;
            // Back leaves the activity through the default handling.
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyUp(keyCode, event);
            // Any other key, such as the centre button, opens the overlay.
            default:
                toggleDetails();
        }
        return true;
    }

    /**
     * Shows or hides the settings panel and moves focus into it or clears it.
     */
    private void toggleSettingsScreen() {
        if (settingScreen.getVisibility() == View.VISIBLE) {
            settingScreen.setVisibility(View.GONE);
            settingScreen.clearFocus();
        } else {
            settingScreen.setVisibility(View.VISIBLE);
            settingScreen.requestFocus();
        }
    }

    /**
     * The QR code appears and disappears together with the overlay. Opening moves focus to the
     * detail tab.
     */
    private void toggleDetails() {
        if (mDetailsView.getVisibility() == View.VISIBLE) {
            mDetailsView.setVisibility(View.GONE);
            isDisplayQrCode(false);
            findViewById(R.id.btn_details_gotoshop).clearFocus();
        } else {
            isDisplayQrCode(true);
            mDetailsView.setVisibility(View.VISIBLE);
            findViewById(R.id.detail_txt).requestFocus();

        }
    }

    /**
     * Cycles through the product's pictures with wrap-around. With 3 images, LEFT from 0 goes to 2
     * and RIGHT from 2 goes to 0. A single-image product returns without redrawing.
     */
    private void switchPicture(int direction) {
        if (mFurnitureItems.get(mProductIndex).imgList.size() == 1) {
            return;
        }
        if (LEFT == direction) {
            mIndex--;
            if (mIndex < 0) {
                mIndex = mFurnitureItems.get(mProductIndex).imgList.size() - 1;
            }
        } else if (RIGHT == direction) {
            mIndex++;
            if (mIndex == mFurnitureItems.get(mProductIndex).imgList.size()) {
                mIndex = 0;
            }
        }
        refreshItem();
    }

    /**
     * Always restores the introduce text, whichever tab was last focused.
     */
    private void refreshItem() {
        mDetailsTextView.setText(mFurnitureItems.get(mProductIndex).introduce);
        loadImage(mFurnitureItems.get(mProductIndex).imgList.get(mIndex));
    }

    private void loadImage(String url) {
        // Glide loads the URL with the pic_anim animation, centre-cropped into the main image.
        Glide.with(this).load(url).animate(R.anim.pic_anim).centerCrop().into(mMainImageView);
    }

    /**
     * Opens ShopActivity with the current product's shop id and name as extras.
     */
    public void goShopListActivity(View view) {
        Intent intent = new Intent();
        intent.setClass(DetailsActivity.this, ShopActivity.class);
        intent.putExtra("shop_id", mFurnitureItems.get(mProductIndex).shopId);
        intent.putExtra("shop_name", mFurnitureItems.get(mProductIndex).shopName);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The shop button and a tap on the picture toggle the overlay. The settings button toggles
        // both the overlay and the settings panel, so from an open overlay it swaps one for the
        // other.
        if (v.getId() == R.id.btn_details_gotoshop) {
            toggleDetails();
        } else if (v.getId() == R.id.btn_settings_screen) {
            toggleDetails();
            toggleSettingsScreen();
        } else if (v.getId() == R.id.show_image) {
            toggleDetails();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        //参数说明 e1:第1个ACTION_DOWN MotionEvent
        //e2:最后一个ACTION_MOVE MotionEvent
        //velocityX:X轴上的移动速度，像素/秒
        //velocityY:Y轴上的移动速度，像素/秒
        //触发条件:X轴的坐标位移大于FLING_MIN_DISTANCE
        final int FLING_MIN_DISTANCE = 120;
        // Only horizontal distance counts and velocity is ignored. A start x of 500 and an end x
        // of 300 give 200 > 120, so LEFT shows the previous picture; a drag of more than 120 px
        // the other way shows the next.
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
            switchPicture(LEFT);
            return true;
        } else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
            switchPicture(RIGHT);
            return true;
        }
        return false;
    }

    /**
     * hasFocus is not checked, so the text also updates when a tab loses focus.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v.getId() == R.id.detail_txt) {
                mDetailsTextView.setText(mFurnitureItems.get(mProductIndex).detail);
            } else if (v.getId() == R.id.intr_txt) {
                mDetailsTextView.setText(mFurnitureItems.get(mProductIndex).introduce);
            }
        }
    };
}
