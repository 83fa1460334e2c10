/*
 * Runs a D-pad driven shop screen with three parts: a first-level category column, a second-level
 * category column and a three-column product grid. At start-up it also checks for an app update.
 * onCreate wires the views and builds the grid adapter. loadData then shows cached first-level
 * categories and fetches fresh ones, and download checks the server version and registers the
 * download receiver. Focusing a level-1 entry calls getSecondCategory, and focusing a level-2
 * entry calls checkFurnitureData; products come in pages of PAGE_COUNT and are appended as the
 * grid selection nears its end. Category lists and first product pages are cached as JSON in the
 * "tv" preferences, and the current selections live in two static fields.
 */
package evtaro.wqyt.com.nkjgshow;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evtaro.wqyt.com.nkjgshow.adapter.GirdAdpter;
import evtaro.wqyt.com.nkjgshow.adapter.KeywordsAdpter;
import evtaro.wqyt.com.nkjgshow.data.DataHolder;
import evtaro.wqyt.com.nkjgshow.presenter.Category;
import evtaro.wqyt.com.nkjgshow.presenter.CategoryObj;
import evtaro.wqyt.com.nkjgshow.presenter.FurnitureArray;
import evtaro.wqyt.com.nkjgshow.presenter.FurnitureItem;
import evtaro.wqyt.com.nkjgshow.presenter.ScreenObj;
import evtaro.wqyt.com.nkjgshow.request.GsonRequest;
import evtaro.wqyt.com.nkjgshow.request.Requestor;
import evtaro.wqyt.com.nkjgshow.request.UpdateItem;
import evtaro.wqyt.com.nkjgshow.request.UpdateItemObject;
import androidx.leanback.widget.OnChildSelectedListener;
import androidx.leanback.widget.VerticalGridView;

/**
 * Acts as the focus listener for every keyword item in both columns, and as the selection listener
 * of the product grid, where it drives paging.
 */
public class MainActivity extends BaseActivity implements View.OnFocusChangeListener,
        OnChildSelectedListener {
    private DownloadManager mDownloadManager;
    private DownloadFinishReceiver mDownloadManagerReceiver;
    /**
     * Id returned by DownloadManager.enqueue. The completion receiver ignores every broadcast
     * whose id differs from it.
     */
    private long mDownloadId;
    /**
     * Set by downloadAPK and null before it. The receiver does nothing while it is null.
     */
    private File mDownloadFile;

    /**
     * Current level-1 and level-2 selections. They are compared by reference so that refocusing
     * the same entry does nothing. onDestroy empties their card lists and nulls them.
     */
    public static FurnitureArray sSelectedFurnitureFa1;
    public static FurnitureArray sSelectedFurnitureFa2;

    /**
     * Sent as page_num. A reply with fewer cards than this marks the category as having no more
     * pages.
     */
    private static final int PAGE_COUNT = 50;//每页数量
    private GirdAdpter mAdapter;
    private KeywordsAdpter mKeywordsAdapter;
    private KeywordsAdpter mKeywordsAdapter2;
    private VerticalGridView verticalGridView;
    private VerticalGridView verticalGridView2;
    private VerticalGridView imageGridView;
    private static final int COLUMNS = 3; // default grid number
    private ProgressDialog mLoadingDialog;
    private ProgressDialog mDownloadingDlg;
    /**
     * One flag shared by requestForItems and searchItems. It is set just after a request is queued
     * and reset in both the success and the error listener, so only one product request runs at a
     * time.
     */
    private boolean mIsRequesting = false;
    private Gson gson = new Gson();
    private SharedPreferences mSp;
    private SharedPreferences.Editor mSpEditor;

    private String URI_PRE;
    private EditText searchText;

    private View btnPanel;
    private View rootPanel;
    /**
     * Read once in onCreate and sent with every request. type falls back to
     * LoginActivity.WEIXIN_SHOPPING when nothing is stored.
     */
    private String token;
    private int type;
    /**
     * Stays false until a first-level fetch succeeds. requestForItems returns early while it is
     * false, so product pages are only requested after fresh categories have arrived.
     */
    private boolean isCategoryNew = false;
    /**
     * Shared by both keyword columns; it only records the selected position in focusIndex.
     */
    private OnChildSelectedListener onChildSelectedListener = new OnChildSelectedListener() {

        @Override
        public void onChildSelected(ViewGroup parent, View view, int position, long id) {
            focusIndex = position;
        }
    };
    private Handler handler = new Handler();
    /**
     * Polls the download once a second and updates the dialog. It reposts itself until progress
     * reaches 100; onDestroy removes any pending post.
     */
    private Runnable progressRun = new Runnable() {
        @Override
        public void run() {
            final int progress = getProgress(mDownloadId);
            mDownloadingDlg.setProgress(progress);
            if (progress < 100) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        URI_PRE = "android.resource://" + getPackageName() + "/";

        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setMessage("正在加载。。。");
        // The "tv" preferences hold the login token and type, the category caches and the product
        // caches keyed by category keyword.
        mSp = getSharedPreferences("tv", MODE_PRIVATE);
        mSpEditor = mSp.edit();
        token = mSp.getString("token", "");
        type = mSp.getInt("type", LoginActivity.WEIXIN_SHOPPING);

        rootPanel = findViewById(R.id.root_panel);

        verticalGridView = findViewById(R.id.hv_suanji);
        verticalGridView2 = findViewById(R.id.hv_suanji_2);
        verticalGridView.setOnChildSelectedListener(onChildSelectedListener);
        verticalGridView2.setOnChildSelectedListener(onChildSelectedListener);
        btnPanel = findViewById(R.id.btn_panel);
        searchText = findViewById(R.id.search_text);
        // Opens the soft keyboard as soon as the search box gains focus.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, 0);
                }
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the IME search action or a hardware Enter. event is null for IME
                // actions, hence the null check. The action is consumed even when the text is
                // empty.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (!TextUtils.isEmpty(v.getText())) {
                        // Results go into the product grid. The box is then emptied and the
                        // keyboard hidden.
                        searchItems(v.getText().toString());
                        searchText.setVisibility(View.VISIBLE);
                        btnPanel.setVisibility(View.GONE);
                        imageGridView.setVisibility(View.VISIBLE);
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        v.setText("");
                    }
                    return true;
                }
                return false;
            }
        });
        // The editor listener above reads imageGridView only when it fires, so assigning it here
        // is early enough. setupRowAdapter below needs it, so this line must stay before that
        // call.
        imageGridView = findViewById(R.id.img_grid);
        imageGridView.setOnChildSelectedListener(this);

        // The grid adapter has to exist before loadData, because category callbacks and the
        // delayed clears in getSecondCategory use mAdapter.
        setupRowAdapter();
        loadData();
        download();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key release updates lastOptionTime.
        lastOptionTime = System.currentTimeMillis();
        // Applies only in search mode. Right moves focus into the grid when it has items and
        // otherwise keeps it on the box, and the event is consumed. Up returns to the box when the
        // adapter's isFocusSearchText reports true, then falls through to the default handling.
        if(searchText.getVisibility()==View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if(mAdapter.getItemCount()>0)
                    imageGridView.requestFocus();
                else
                    searchText.requestFocus();
                return true;
            }else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if(mAdapter.getItemCount()>0 && mAdapter.isFocusSearchText())
                    searchText.requestFocus();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Queues the network request first, then shows the cached list at once. The reply later
     * replaces the adapter. isCategoryNew is reset before the reply can arrive, so product paging
     * stays off until fresh data comes.
     */
    private void loadData() {
        loadFirst();
        isCategoryNew = false;
        List<FurnitureArray> categories = loadCache("categories1");
        if(categories!=null)
            initKeywordsAdapter(categories);
    }

    private void loadFirst() {

        Map<String, String> params = new HashMap<>();
        params.put("user_token", token);
        params.put("type", type+"");
        GsonRequest<CategoryObj> request = new GsonRequest<CategoryObj>("https://tvshop.example/api/factorygoods/get_first_class", CategoryObj.class, params,
                new Response.Listener<CategoryObj>() {

                    @Override
                    public void onResponse(CategoryObj categoryObj) {

                        if (categoryObj == null || categoryObj.data == null) {
                            return;
                        }
                        // Only a reply with data gets here, so a failed or empty reply leaves
                        // product paging disabled.
                        isCategoryNew = true;
                        List<Category> categories = new ArrayList<>();
                        // Wraps the server list in pseudo entries, "-2" first and "-1" last.
                        // getSecondCategory switches panels for these ids instead of fetching.
                        // They are cached too, so the cached list has the same shape.
                        categories.add(new Category("-2", "搜索"));//add search key
                        categories.addAll(categoryObj.data);
                        categories.add(new Category("-1", "用户"));//add user key
                        cacheCategories("categories1", categories);
                        final List<FurnitureArray> furnitureArrays = new ArrayList<>();
                        for (Category category : categories) {
                            final FurnitureArray fa = new FurnitureArray(category.getId(), category.getName());
                            // Level 1 makes onFocusChange route these entries to
                            // getSecondCategory.
                            fa.level = 1;
                            loadFurnitureItem(fa.keyword);
                            furnitureArrays.add(fa);
                        }
                        // Builds a new adapter for the first column, replacing any list shown from
                        // the cache.
                        initKeywordsAdapter(furnitureArrays);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.v("MainFragment", volleyError.toString());
                        Toast.makeText(MainActivity.this, "网络错误！", Toast.LENGTH_SHORT).show();
                    }
                });
        request.setTag("MainFragment");
        Requestor.getInstance(this).addRequest(request);
    }

    private void getSecondCategory(final String cid, final Response.Listener<CategoryObj> listener) {
        // The user and search pseudo-categories issue no network request; they only switch panels.
        // The second-level list shown now is cleared after 600 ms rather than at once; a list
        // built in the meantime stays.
        final KeywordsAdpter shownAdapter2 = mKeywordsAdapter2;
        // User entry: shows the button panel and hides the search box and the grid.
        if("-1".equals(cid)) {
            // handle the user button

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(shownAdapter2!=null) shownAdapter2.clear();
                }
            }, 600);
            rootPanel.setBackgroundColor(getResources().getColor(R.color.main_background));
            btnPanel.setVisibility(View.VISIBLE);
            searchText.setVisibility(View.GONE);
            imageGridView.setVisibility(View.GONE);


        } else if("-2".equals(cid)) {

            // Search entry: besides the second column, the product grid is also cleared after the
            // delay, so the search starts from an empty grid.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(shownAdapter2!=null) shownAdapter2.clear();
                    mAdapter.clear();
                }
            }, 600);
            searchText.setVisibility(View.VISIBLE);
            btnPanel.setVisibility(View.GONE);
            imageGridView.setVisibility(View.VISIBLE);

            rootPanel.setBackgroundColor(getResources().getColor(R.color.blue_background));

        }else {
            // Real category: shows the grid, queues the second-level fetch, then shows any cached
            // second-level list at once; the reply replaces it.
            rootPanel.setBackgroundColor(getResources().getColor(R.color.main_background));

            searchText.setVisibility(View.GONE);
            btnPanel.setVisibility(View.GONE);
            imageGridView.setVisibility(View.VISIBLE);
            Map<String, String> params = new HashMap<>();
            params.put("goods_class_id", cid);
            params.put("user_token", token);
            params.put("type", type+"");
            GsonRequest<CategoryObj> request = new GsonRequest<CategoryObj>("https://tvshop.example/api/factorygoods/get_second_class", CategoryObj.class, params,
                    new Response.Listener<CategoryObj>() {

                        @Override
                        public void onResponse(CategoryObj categoryObj) {

                            if (categoryObj == null) {
                                return;
                            }
                            // The listener runs before the data check, so it also sees replies
                            // without data. In the calls shown it is always null.
                            if (listener != null) {
                                listener.onResponse(categoryObj);
                            }
                            // A reply without data, such as an error, leaves the lists as they are.
                            if (categoryObj.data == null) {
                                return;
                            }
                            // The cache key is per parent, e.g. cid "7" gives "categories2_7".
                            // loadCache assigns level 2 to any key other than "categories1".
                            cacheCategories("categories2_" + cid, categoryObj.data);
                            final List<FurnitureArray> furnitureArrays = new ArrayList<>();
                            for (Category category : categoryObj.data) {
                                final FurnitureArray fa = new FurnitureArray(category.getId(), category.getName());
                                // Level 2 routes focus on these entries to checkFurnitureData.
                                fa.level = 2;
                                loadFurnitureItem(fa.keyword);
                                furnitureArrays.add(fa);
                            }
                            initKeywordsAdapter2(furnitureArrays);
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.w("MainFragment", volleyError.toString());
                            Toast.makeText(MainActivity.this, "网络错误！", Toast.LENGTH_SHORT).show();
                        }
                    });
            request.setTag("getSecondCategory");
            Requestor.getInstance(this).addRequest(request);
            // Read after the request is queued. If the reply comes later, initKeywordsAdapter2
            // runs twice, the second time with fresh data.
            final List<FurnitureArray> categories = loadCache("categories2_" + cid);
            if(categories!=null) {
                initKeywordsAdapter2(categories);
            }
        }
    }

    /**
     * Starts the update check, registers for download-complete broadcasts and prepares the
     * horizontal 0–100 progress dialog. The dialog cannot be cancelled, so it stays up until the
     * receiver dismisses it.
     */
    private void download() {
        mDownloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            checkUpdate(getVersionName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mDownloadManagerReceiver = new DownloadFinishReceiver();
        registerReceiver(mDownloadManagerReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        mDownloadingDlg = new ProgressDialog(this);
        mDownloadingDlg.setTitle("正在下载，请勿关闭程序");
        mDownloadingDlg.setCancelable(false);
        mDownloadingDlg.setCanceledOnTouchOutside(false);
        mDownloadingDlg.setIndeterminate(false);
        mDownloadingDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDownloadingDlg.setMax(100);
    }

    /**
     * Throws NameNotFoundException if the package can't be found. download catches it and then
     * skips the update check.
     */
    public String getVersionName() throws PackageManager.NameNotFoundException {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packInfo.versionName;
    }

    /**
     * Does three things: queues the version query, restores saved screen settings into DataHolder,
     * and queues the dealer-info request that refreshes the stored music list.
     */
    private void checkUpdate(final String version) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "1");
        GsonRequest<UpdateItemObject> request = new GsonRequest<UpdateItemObject>(
                "https://tvshop.example/api/Android/get_latest_version", UpdateItemObject.class,
                params, new Response.Listener<UpdateItemObject>() {

            @Override
            public void onResponse(UpdateItemObject updateItemObject) {
                if (updateItemObject == null || updateItemObject.updateItem == null) {
                    return;
                }
                final UpdateItem updateItem = updateItemObject.updateItem;
                // A prompt appears only when the server version is strictly newer. An equal or
                // older version, or a reply without an item, shows nothing.
                if (compareVersion(version, updateItem.serverVersion) < 0) {
                    // A forceUpdate of "1" makes the dialog non-cancellable, with no cancel
                    // button.
                    promptUpgrade(version, updateItem.serverVersion, "1".equals(updateItem.forceUpdate),
                            updateItem.downloadUrl);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        request.setTag("MainActivity");
        Requestor.getInstance(this).addRequest(request);

        // 检查上次选择的文件
        int interval = mSp.getInt("screen_gap", -1);
        // screen_gap defaults to -1, so the screen list and music selection are restored only when
        // a positive interval was stored.
        if (interval > 0) {
            DataHolder.getInstance().putData("screen_gap", interval);
            String screenList = mSp.getString("screen", null);
            if (screenList != null) {
                // Parsing with the raw ArrayList class gives a list of whatever Gson builds for
                // each JSON element, so JSON strings become Strings.
                final ArrayList<String> screen = gson.fromJson(screenList, ArrayList.class);
                DataHolder.getInstance().putData("screen_list", screen);
            }
            String musicList = mSp.getString("music_sel", null);
            if (musicList != null) {
                DataHolder.getInstance().putData("screen_music", musicList);
            }
        }
        // 取得服务端所保存的数据
        final Map<String, String> reqParam = new HashMap<String, String>();
        reqParam.put("user_token", token);
        final GsonRequest<ScreenObj> getScreenRequest = new GsonRequest<ScreenObj>(
                "https://tvshop.example/api/factorygoods/tv_dealer_info", ScreenObj.class, reqParam,
                new Response.Listener<ScreenObj>() {
                    @Override
                    public void onResponse(ScreenObj screenObj) {
                        if (screenObj == null) {
                            return;
                        }
                        // An err of "233" wipes all preferences, including the token and every
                        // cache, then sends the user to LoginActivity and closes this screen.
                        if ("233".equals(screenObj.err)) {
                            mSp.edit().clear().commit();
                            Toast.makeText(MainActivity.this, "用户登录过期，请重新登录",
                                    Toast.LENGTH_LONG).show();
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                            return;
                        }
                        if (screenObj.data == null) {
                            return;
                        }
                        // The music URLs are stored as JSON under "music", a key separate from the
                        // "music_sel" selection restored above.
                        mSp.edit().putString("music", gson.toJson(screenObj.data.musicUrl)).commit();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        Requestor.getInstance(this).addRequest(getScreenRequest);
    }

    /**
     * Compares dot-separated segments as text: a longer segment counts as larger, and segments of
     * equal length compare by characters, which orders plain digit runs numerically without
     * parsing. "1.10.2" vs "1.9.5": segment 0 ties, then "10" is longer than "9", so diff is 1 and
     * the first is newer. Only the sign matters to callers.
     */
    public int compareVersion(String version1, String version2) {
        String[] arr1 = version1.split("\\.");
        String[] arr2 = version2.split("\\.");
        int idx = 0;
        int minLength = Math.min(arr1.length, arr2.length); //取最小长度值
        int diff = 0;
        while (idx < minLength
                && (diff = arr1[idx].length() - arr2[idx].length()) == 0 //先比较长度
                && (diff = arr1[idx].compareTo(arr2[idx])) == 0) { //再比较字符
            ++idx;
        }
        // When every shared segment ties, the version with more segments is newer. "1.2" vs
        // "1.2.1" gives 2 − 3 = −1.
        diff = (diff != 0) ? diff : arr1.length - arr2.length; //如果已经分出大小，则直接返回，如果未分出大小，则再比较位数，有子版本的为大；
        return diff;
    }

    /**
     * Both buttons start downloadAPK with the given url. A forced update offers no way to dismiss
     * the dialog.
     */
    public void promptUpgrade(String current, String latest, boolean force, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("更新提示");
        StringBuilder message = new StringBuilder();
        message.append("当前版本：" + current).append("\n");
        message.append("最新版本：" + latest).append("\n");
        if (force) {
            message.append("该版本为重要更新版本，请点击更新。");
        } else {
            message.append("是否更新？");
        }
        builder.setMessage(message.toString());

        if (force) {
            builder.setCancelable(false);
            builder.setPositiveButton("前往更新", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    downloadAPK(url);
                }
            });
        } else {
            builder.setCancelable(true);
            builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    downloadAPK(url);
                }
            });
            builder.setNegativeButton("取消", null);
        }

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Once shown, focus moves to the positive button so the remote's OK key starts the update
        // directly.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btnDefault = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnDefault.setFocusable(true);
                btnDefault.requestFocus();
            }
        });
        dialog.show();
    }

    /**
     * Logout removes only the token and type locally and opens LoginActivity.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.logout:
                mSpEditor.remove("token");
                mSpEditor.remove("type");
                mSpEditor.commit();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            // Either mode button stores the new type and then restarts this activity. The new
            // instance reads the type in onCreate, so every later request carries it.
            case R.id.weixin_type:
            case R.id.person_type:
                if(view.getId()==R.id.person_type) {
                    type = LoginActivity.PERSON_SHOPPING;
                    mSp.edit().putInt("type", LoginActivity.PERSON_SHOPPING).commit();
                    Toast.makeText(this, "已切换为个人商城模式", Toast.LENGTH_LONG).show();

                }else {
                    type = LoginActivity.WEIXIN_SHOPPING;
                    mSp.edit().putInt("type", LoginActivity.WEIXIN_SHOPPING).commit();
                    Toast.makeText(this, "已切换为普通商城模式", Toast.LENGTH_LONG).show();
                }
                finish();
                startActivity(new Intent(this, MainActivity.class));

                break;
        }
    }

    /**
     * The file goes to the app's external downloads directory as "tv<millis>.apk". Progress
     * polling starts one second after the download is queued.
     */
    public void downloadAPK(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        mDownloadFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tv" + System.currentTimeMillis() + ".apk");
        request.setDestinationUri(Uri.fromFile(mDownloadFile));
        mDownloadId = mDownloadManager.enqueue(request);
        mDownloadingDlg.show();
        handler.postDelayed(progressRun, 1000);
    }

    /**
     * chmod 644 leaves the file writable by its owner and readable by everyone. exec starts the
     * command without waiting for it, and a failure to start is only printed.
     */
    public static void setPermission(String filePath) {
        String command = "chmod 644 " + filePath;
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads bytes downloaded and total size for this id and scales them to 0–100. For example,
     * 2,500,000 of 10,000,000 bytes gives 0.25 × 100 = 25. The float factor avoids integer
     * division. The result is 0 when the query finds no row.
     */
    public int getProgress(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        int progress = 0;
        try {
            c = mDownloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                int downloadProgress = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int totalProgress = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                progress = (int) ((downloadProgress * 1f / totalProgress) * 100);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return progress;
    }

    /**
     * Accepts the archive only if it parses, carries signatures and has this app's package name.
     * Its signature array must then equal the installed one element by element, in order. Any
     * failure returns false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hands a file URI for mDownloadFile to the package-archive viewer. NEW_TASK starts it as a
     * separate task.
     */
    public void installAPK() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(mDownloadFile), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * firstTime starts at 0, so the first Back press is always more than 2000 ms after it and only
     * shows the toast.
     */
    private long firstTime;
    @Override
    public void onBackPressed() {
        /**
         * 如果2次按键时间间隔大于2000毫秒，则不退出
         */
        if (System.currentTimeMillis() - firstTime > 2000){
            Toast.makeText(this,"再按一次退出程序",Toast.LENGTH_SHORT).show();
            firstTime = System.currentTimeMillis();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * The activity finishes whether the server call succeeds or fails; only a success also removes
     * the stored token.
     */
    private void doLogout() {
        // do logout from server side
        Map<String, String> params = new HashMap<>();
        params.put("user_token", token);
        GsonRequest<LogoutObject> request = new GsonRequest<LogoutObject>("https://tvshop.example/api/factorygoods/tv_login_out", LogoutObject.class, params,
                new Response.Listener<LogoutObject>() {
                    @Override
                    public void onResponse(LogoutObject logoutObject) {
                        mSpEditor.remove("token");
                        mSpEditor.commit();
                        finish();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        finish();
                    }
                });
        request.setTag("MainFragment");
        Requestor.getInstance(this).addRequest(request);
    }

    /**
     * Empties and drops the static selections, stops progress polling, removes the tracked
     * download and unregisters the receiver. Only requests tagged "MainActivity" are cancelled,
     * which among those queued here is the version check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(sSelectedFurnitureFa1!=null && sSelectedFurnitureFa1.mCards!=null)
            sSelectedFurnitureFa1.mCards.clear();
        sSelectedFurnitureFa1 = null;
        if(sSelectedFurnitureFa2!=null && sSelectedFurnitureFa2.mCards!=null)
            sSelectedFurnitureFa2.mCards.clear();
        sSelectedFurnitureFa2 = null;
        Requestor.getInstance(this).clearRequest("MainActivity");
        handler.removeCallbacks(progressRun);
        mDownloadManager.remove(mDownloadId);
        unregisterReceiver(mDownloadManagerReceiver);
    }

    /**
     * commit writes synchronously, so the cache is on disk before the caller goes on.
     */
    private void cacheCategories(String key, List<Category> categories) {
        final String json = gson.toJson(categories);
        mSpEditor.putString(key, json);
        mSpEditor.commit();
    }

    /**
     * Returns null when nothing is stored under the key, and callers then skip showing a list.
     * Each entry gets its cached first product page as mCachedCards, so resetFurnitureData can
     * show something before the network replies.
     */
    private List<FurnitureArray> loadCache(String key) {
        final String json = mSp.getString(key, "");
        if(json.length() == 0) return null;
        final List<Category> categories = gson.fromJson(json, new TypeToken<List<Category>>(){}.getType());
        final List<FurnitureArray> furnitureArrays = new ArrayList<>();
        for (Category category : categories) {
            final FurnitureArray fa = new FurnitureArray(category.getId(), category.getName());
            fa.level = key.equals("categories1") ? 1 : 2;
            fa.mCachedCards = loadFurnitureItem(fa.keyword);
            furnitureArrays.add(fa);
        }
        return furnitureArrays;
    }

    /**
     * A missing key yields "", which Gson parses to null. addAll then throws and the catch returns
     * the empty list, so callers always get a list, never null.
     */
    private List<FurnitureItem> loadFurnitureItem(String key) {
        List<FurnitureItem> furnitureItems = new ArrayList<>();
        try {
            final String json = mSp.getString(key, "");
            final List<FurnitureItem> furnitureList = gson.fromJson(json, new TypeToken<List<FurnitureItem>>(){}.getType());
            furnitureItems.addAll(furnitureList);
        } catch(Exception e) {}
        return furnitureItems;
    }


    /**
     * Builds a new adapter on every call. Clicks follow the same route as focus: the same entry is
     * ignored, a new one becomes the level-1 selection and loads its second level.
     */
    private void initKeywordsAdapter(List<FurnitureArray> categories) {
        mKeywordsAdapter = new KeywordsAdpter(categories, this);
        mKeywordsAdapter.setOnFocusChangeListener(this);
        mKeywordsAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FurnitureArray fa = (FurnitureArray) view.findViewById(R.id.keyword_txt).getTag();
                if(fa==sSelectedFurnitureFa1) return;
                sSelectedFurnitureFa1 = fa;
                getSecondCategory(sSelectedFurnitureFa1.id, null);
            }
        });
        verticalGridView.setAdapter(mKeywordsAdapter);
    }

    /**
     * Clicking a second-level entry records it as the level-2 selection and passes its id to
     * getSecondCategory.
     */
    private void initKeywordsAdapter2(List<FurnitureArray> categories) {
        mKeywordsAdapter2 = new KeywordsAdpter(categories, this);
        mKeywordsAdapter2.setOnFocusChangeListener(this);
        mKeywordsAdapter2.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FurnitureArray fa = (FurnitureArray) view.findViewById(R.id.keyword_txt).getTag();
                if(fa==sSelectedFurnitureFa2) return;
                sSelectedFurnitureFa2 = fa;
                getSecondCategory(sSelectedFurnitureFa2.id, null);
            }
        });
        verticalGridView2.setAdapter(mKeywordsAdapter2);

    }

    /**
     * Card size comes from dimension resources, and the grid uses COLUMNS (3) columns.
     */
    private void setupRowAdapter() {
        mAdapter = new GirdAdpter(this);
        mAdapter.setLayoutSize(getResources().getDimensionPixelOffset(R.dimen.grid_card_width),
                getResources().getDimensionPixelOffset(R.dimen.grid_card_height));
        imageGridView.setNumColumns(COLUMNS);
        imageGridView.setAdapter(mAdapter);
    }

    /**
     * Each keyword item carries its FurnitureArray as the tag of its keyword_txt view, and the
     * level picks the action. Losing focus does nothing, and refocusing the current selection
     * returns early.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        final FurnitureArray fa = (FurnitureArray) view.findViewById(R.id.keyword_txt).getTag();
        System.out.println("cid = " + fa.id + "------- hasFocus = " + hasFocus);
        if (hasFocus) {
            switch (fa.level) {
                case 1:
                    if (fa == sSelectedFurnitureFa1) return;
                    sSelectedFurnitureFa1 = fa;
                    getSecondCategory(fa.id, null);
                    break;
                case 2:
                    if (fa == sSelectedFurnitureFa2) return;
                    sSelectedFurnitureFa2 = fa;
                    checkFurnitureData();
                    break;
            }
        }
    }

    /**
     * For ids "-11", "-12" and "-13", no products are requested or shown.
     */
    private void checkFurnitureData() {
        String cid = sSelectedFurnitureFa2.id;
        if ("-11".equals(cid) || "-12".equals(cid) || "-13".equals(cid)) {
            return;
        }
        //为空时再次请求
        if (sSelectedFurnitureFa2.mCards.size() == 0) {
            // A first page is requested only when nothing has loaded yet. Either way,
            // resetFurnitureData then shows the loaded or cached cards at once.
            requestForItems(true);
        }
        resetFurnitureData();
    }

    /**
     * The guards run in order: fresh categories, no request in flight, and more pages left. Any of
     * them quietly skips the call.
     */
    private void requestForItems(final boolean isFirstPage) {
        if(!isCategoryNew) return;
        if (mIsRequesting) return;
        if (sSelectedFurnitureFa2.isNoMore()) return;
        mLoadingDialog.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_token", token);
        params.put("type", type+"");
        params.put("goods_class_id", sSelectedFurnitureFa2.id);
        params.put("page", sSelectedFurnitureFa2.page + "");
        params.put("page_num", PAGE_COUNT + "");
        GsonRequest<FurnitureArray> request = new GsonRequest<FurnitureArray>("https://tvshop.example/api/factorygoods/tv_goods_list", FurnitureArray.class, params,
                new Response.Listener<FurnitureArray>() {

                    @Override
                    public void onResponse(FurnitureArray furnitureArray) {
                        mIsRequesting = false;
                        mLoadingDialog.dismiss();
                        // The page advances on every reply, even an empty or expired one.
                        sSelectedFurnitureFa2.page++;

                        if (furnitureArray == null) {
                            return;
                        }

                        if ("233".equals(furnitureArray.err)) {
                            mSp.edit().clear().commit();
                            Toast.makeText(MainActivity.this, "用户登录过期，请重新登录", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                            return;
                        }
                        // A reply without a card list, such as an error, adds nothing.
                        if (furnitureArray.mCards == null) {
                            return;
                        }
                        // Only the first page is cached, under the category's keyword, which is
                        // where loadCache and loadFurnitureItem look.
                        if (isFirstPage) {
                            cacheFurniture(sSelectedFurnitureFa2.keyword, furnitureArray.mCards);
                        }
                        // With 50 per page, a reply of 12 cards ends paging. A full reply of 50
                        // allows another request, and an empty reply after it then ends paging.
                        if (furnitureArray.mCards.size() < PAGE_COUNT) {
                            sSelectedFurnitureFa2.setNoMore(true);
                        }
                        addFurnitureData(furnitureArray.mCards);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mIsRequesting = false;
                        mLoadingDialog.dismiss();
                        Toast.makeText(MainActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
                    }
                });
        request.setTag("MainFragment");
        Requestor.getInstance(this).addRequest(request);
        // The flag is raised after the request is queued, so the listeners that clear it always
        // run after this line.
        mIsRequesting = true;
    }

    /**
     * Fetches only page 1 for the keyword; search results never page. The cards are inserted in
     * front of whatever the grid already holds.
     */
    private void searchItems(final String keyword) {
        if (mIsRequesting) return;
        mLoadingDialog.show();

        Map<String, String> params = new HashMap<String, String>();
        params.put("user_token", token);
        params.put("type", type+"");
        params.put("page", "1");
        params.put("keyword", keyword);
        params.put("page_num", PAGE_COUNT + "");
        GsonRequest<FurnitureArray> request = new GsonRequest<FurnitureArray>("https://tvshop.example/api/factorygoods/tv_goods_list", FurnitureArray.class, params,
                new Response.Listener<FurnitureArray>() {

                    @Override
                    public void onResponse(FurnitureArray furnitureArray) {
                        mIsRequesting = false;
                        mLoadingDialog.dismiss();

                        if (furnitureArray == null) {
                            return;
                        }

                        if ("233".equals(furnitureArray.err)) {
                            mSp.edit().clear().commit();
                            Toast.makeText(MainActivity.this, "用户登录过期，请重新登录", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                            return;
                        }
                        if(furnitureArray.mCards != null) {
                            mAdapter.addAll(0, furnitureArray.mCards);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mIsRequesting = false;
                        mLoadingDialog.dismiss();
                        Toast.makeText(MainActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
                    }
                });
        request.setTag("MainFragment_search");
        Requestor.getInstance(this).addRequest(request);
        mIsRequesting = true;
    }

    // cache to mSp
    private void cacheFurniture(String keyword, List<FurnitureItem> list) {
        final String json = gson.toJson(list);
        mSpEditor.putString(keyword, json);
        mSpEditor.commit();
    }

    /**
     * Prefers pages loaded in this session and falls back to the cached first page. The cards go
     * in at position 0.
     */
    private void resetFurnitureData() {
        List<FurnitureItem> cards = (sSelectedFurnitureFa2.mCards.size() > 0) ? sSelectedFurnitureFa2.mCards : sSelectedFurnitureFa2.mCachedCards;
        mAdapter.addAll(0, cards);
    }

    /**
     * The insert position is read before mCards grows, so new cards land right after those already
     * shown. For example, with 50 loaded and 50 more arriving, they go in at 50 and mCards then
     * holds 100.
     */
    private void addFurnitureData(List<FurnitureItem> cards) {
        List<FurnitureItem> list = sSelectedFurnitureFa2.mCards;
        mAdapter.addAll(list.size(), cards);
        sSelectedFurnitureFa2.mCards.addAll(cards);
    }

    private int focusIndex = -1;
    @Override
    public void onChildSelected(ViewGroup parent, View child, int position, long id) {

        if(position >= mAdapter.size()-6 && sSelectedFurnitureFa2!=null && !sSelectedFurnitureFa2.isNoMore()) {
            requestForItems(false);
        }
    }

    /**
     * Handles only the tracked download. A missing file or one not signed like this app is deleted
     * with a failure toast; otherwise the file is made readable and installed.
     */
    private class DownloadFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id != mDownloadId || mDownloadFile == null) {
                return;
            }
            mDownloadingDlg.dismiss();
            if (!mDownloadFile.exists() || !isSignedLikeThisApp(mDownloadFile)) {
                mDownloadFile.delete();
                Toast.makeText(MainActivity.this, "更新失败！", Toast.LENGTH_LONG).show();
                return;
            }
            setPermission(mDownloadFile.getAbsolutePath());
            installAPK();
        }
    }

    /**
     * Empty Gson target for the logout reply, whose content is never read.
     */
    public static class LogoutObject {

    }
}
