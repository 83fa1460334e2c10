/*
 * Shows one shop's goods in a three-column TV grid and loads them page by page. onCreate reads the
 * token and shopping type from the "tv" preferences and the shop id and name from the starting
 * intent. setupRowAdapter then wires the grid and asks for the first page. getData sends one
 * tagged request at a time, keyed by the id of the last loaded item. Its reply appends through
 * addFurnitureData, keeping the adapter and mFurnitureArray in the same order, and a short page
 * marks the list as ended. Clicking a card hands the adapter's whole list to the details screen
 * through DataHolder.
 */
package evtaro.wqyt.com.nkjgshow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evtaro.wqyt.com.nkjgshow.adapter.GirdAdpter;
import evtaro.wqyt.com.nkjgshow.data.DataHolder;
import evtaro.wqyt.com.nkjgshow.presenter.FurnitureArray;
import evtaro.wqyt.com.nkjgshow.presenter.FurnitureItem;
import evtaro.wqyt.com.nkjgshow.request.GsonRequest;
import evtaro.wqyt.com.nkjgshow.request.Requestor;
import androidx.leanback.widget.OnChildSelectedListener;
import androidx.leanback.widget.VerticalGridView;

public class ShopActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Items asked for per page; a reply with fewer than this ends paging.
     */
    private static final int PAGE_COUNT = 50;
    private static final int COLUMNS = 3;
    private VerticalGridView verticalGridView;
    /**
     * Holds every item loaded so far and the no-more flag; its last item's Id is the paging cursor
     * sent with the next request.
     */
    private FurnitureArray mFurnitureArray;
    private GirdAdpter mAdapter;
    private String URI_PRE;
    /**
     * Keeps a second request from being sent while one is pending; set after queueing and cleared
     * by both listeners.
     */
    private boolean mIsRequesting = false;
    private ProgressDialog mLoadingDialog;
    private String token;
    private String mShopId;
    private SharedPreferences mSp;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        mFurnitureArray = new FurnitureArray();
        mSp = getSharedPreferences("tv", MODE_PRIVATE);
        token = mSp.getString("token", "");
        // Falls back to LoginActivity.WEIXIN_SHOPPING when no type was saved.
        type = mSp.getInt("type", LoginActivity.WEIXIN_SHOPPING);
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setMessage("正在加载。。。");
        mShopId = getIntent().getStringExtra("shop_id");
        String shopName = getIntent().getStringExtra("shop_name");
        TextView shopNameText = findViewById(R.id.shop_title);
        shopNameText.setText(shopName);
        verticalGridView = findViewById(R.id.shop_grid);
        setupRowAdapter();
    }

    private void setupRowAdapter() {
        mAdapter = new GirdAdpter(this);
        // The card size is set before the grid gets the adapter, since each new cell takes its
        // size from these values.
        mAdapter.setLayoutSize(getResources().getDimensionPixelOffset(R.dimen.shop_grid_card_width), getResources().getDimensionPixelOffset(R.dimen.shop_grid_card_height));
        mAdapter.setOnClickListener(this);
        verticalGridView.setNumColumns(COLUMNS);
        verticalGridView.setAdapter(mAdapter);
        // The next page is asked for once the selection is within six items of the grid's end.
        verticalGridView.setOnChildSelectedListener(new OnChildSelectedListener() {
            @Override
            public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                // With 50 items loaded, selecting position 44 or later asks for more; getData
                // drops the repeat calls while a request is pending.
                if (position >= mAdapter.size() - 6) {
                    getData();
                }
            }
        });
        getData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending list requests by the tag set in getData, so no reply arrives after the
        // activity is gone, and closes the loading dialog that waited for them.
        Requestor.getInstance(this).clearRequest("ShopFragment");
        mLoadingDialog.dismiss();
    }

    private void getData() {
        // isNoMore turns true after a short page, so no more requests follow.
        if (mIsRequesting || mFurnitureArray.isNoMore()) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("user_token", token);
        params.put("type", "" + type);
        params.put("shop_id", mShopId);
        params.put("page_num", PAGE_COUNT + "");
        List<FurnitureItem> lastData = mFurnitureArray.mCards;
        // The first page sends an empty cursor; later pages send the Id of the last loaded item so
        // the server continues after it.
        params.put("last_factory_goods_id", lastData.size() != 0 ? lastData.get(lastData.size() - 1).Id : "");
        GsonRequest<FurnitureArray> request = new GsonRequest<>("https://shop.example/api/factorygoods/tv_goods_list", FurnitureArray.class, params, new Response.Listener<FurnitureArray>() {
            @Override
            public void onResponse(FurnitureArray response) {
                mIsRequesting = false;
                mLoadingDialog.dismiss();
                // A reply without a card list, such as an error, adds nothing.
                if (response.mCards == null) {
                    return;
                }
                // A page of 30 items is under 50, so paging stops after it is added.
                if (response.mCards.size() < PAGE_COUNT) {
                    mFurnitureArray.setNoMore(true);
                }
                addFurnitureData(response.mCards);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsRequesting = false;
                mLoadingDialog.dismiss();
                Toast.makeText(ShopActivity.this, "加载失败！", Toast.LENGTH_LONG).show();
            }
        });
        // The tag is what onDestroy uses to cancel this request.
        request.setTag("ShopFragment");
        Requestor.getInstance(this).addRequest(request);
        // The flag and dialog are set after queueing; either listener clears them.
        mIsRequesting = true;
        mLoadingDialog.show();
    }
    /**
     * The adapter gets the old size as insert position before mFurnitureArray grows; at size 0 the
     * adapter replaces its list instead of inserting.
     */
    private void addFurnitureData(List<FurnitureItem> items) {
        int index = mFurnitureArray.mCards.size();
        mAdapter.addAll(index, items);
        mFurnitureArray.mCards.addAll(items);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the grid has no items.
        if (mAdapter.getItemCount() > 0) {
            // Records the time of this action in the inherited lastOptionTime field.
            lastOptionTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setClass(v.getContext(), DetailsActivity.class);
            // The whole list goes through DataHolder; the clicked position is the tag the adapter
            // set on the image view at bind time.
            DataHolder.getInstance().pushData("data", mAdapter.getItems());
            intent.putExtra("index", (Integer) v.getTag());
            intent.putExtra("shopHidden", true);
            v.getContext().startActivity(intent);
        }
    }
}
