/*
 * Supplies the cells of a goods grid from a list of FurnitureItem, with each cell's image view
 * tagged with its position. Clicks and focus changes on that view go to the adapter itself unless
 * other listeners are set before cells are created. The adapter's own click handler pushes the
 * whole list into DataHolder and opens the details screen at the tapped position. Focus changes
 * record the current and previous focused positions, and isFocusSearchText reports whether the two
 * match.
 */
package evtaro.wqyt.com.nkjgshow.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import evtaro.wqyt.com.nkjgshow.DetailsActivity;
import evtaro.wqyt.com.nkjgshow.R;
import evtaro.wqyt.com.nkjgshow.data.DataHolder;
import evtaro.wqyt.com.nkjgshow.presenter.FurnitureItem;
import androidx.recyclerview.widget.RecyclerView;

public class GirdAdpter extends RecyclerView.Adapter implements View.OnClickListener ,View.OnFocusChangeListener{
    private ArrayList<FurnitureItem> furnitureArray;
    private Context context;
    private int height;
    private int width;
    /**
     * Positions of the previous and the current focused cell, read from the image view tags.
     */
    private int lastFocusIndex;
    private int focusIndex;
    private View.OnFocusChangeListener onFocusChangeListener;
    private View.OnClickListener onClickListener;
    /**
     * The listeners default to this adapter; the setters only affect cells created afterwards,
     * since listeners are attached in onCreateViewHolder.
     */
    public GirdAdpter(Context context) {
        this.context = context;
        furnitureArray = new ArrayList<>();
        onFocusChangeListener = this;
        onClickListener = this;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_image, null);
        // width and height come from setLayoutSize and are 0 until it is called.
        view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        view.findViewById(R.id.front_image).setOnClickListener(onClickListener);
        view.findViewById(R.id.front_image).setOnFocusChangeListener(onFocusChangeListener);
        return new GridItemHolder(view);
    }

    public  class GridItemHolder extends RecyclerView.ViewHolder {

        public GridItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Index 0 replaces the whole list and redraws everything; any other index inserts there, so
     * adding 50 items at index 50 announces positions 50 to 99 as inserted.
     */
    public void addAll(int index, List<FurnitureItem> items) {
        if (furnitureArray == null) {
            furnitureArray = new ArrayList<>();
        }
        if (index == 0) {
            furnitureArray.clear();
            furnitureArray.addAll(items);
            notifyDataSetChanged();
        } else {
            furnitureArray.addAll(index, items);
            notifyItemRangeInserted(index, items.size());
        }
    }

    public void setLayoutSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ArrayList<FurnitureItem> getItems() {
        return furnitureArray;
    }

    public void clear() {
        furnitureArray.clear();
        notifyDataSetChanged();
    }

    public int size() {
        return furnitureArray.size();
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // This position tag is what the click and focus handlers read.
        holder.itemView.findViewById(R.id.front_image).setTag(position);
        try{
            // An image string that is not a valid URL leaves that cell without a new image load,
            // and without the picture of the item it showed before.
            Glide.with(context).load(new URL(furnitureArray.get(position).image)).centerCrop()
                    .placeholder(R.drawable.loading)
                    .into(((ImageView) holder.itemView.findViewById(R.id.main_image)));
        } catch (MalformedURLException e) {
            Glide.clear((ImageView) holder.itemView.findViewById(R.id.main_image));
        }
    }



    @Override
    public int getItemCount() {
        return furnitureArray.size();
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        this.onFocusChangeListener = onFocusChangeListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getTag() instanceof Integer) {
            lastFocusIndex = focusIndex;
            focusIndex = (Integer)v.getTag();
            // For the first three positions, lastFocusIndex catches up after 500 ms; moving focus
            // from 4 to 1 makes isFocusSearchText false at once and true half a second later.
            if (focusIndex < 3) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lastFocusIndex = focusIndex;
                    }
                }, 500);
            }
        }
    }

    /**
     * True when the last focus change stayed on the same position, or once the delayed catch-up
     * for the first three positions has run.
     */
    public boolean isFocusSearchText() {
        return focusIndex == lastFocusIndex;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(v.getContext(), DetailsActivity.class);
        // The adapter's own list is pushed, and the tapped position goes in the intent.
        DataHolder.getInstance().pushData("data", furnitureArray);
        intent.putExtra("index", (Integer)v.getTag());
        context.startActivity(intent);
    }
}
