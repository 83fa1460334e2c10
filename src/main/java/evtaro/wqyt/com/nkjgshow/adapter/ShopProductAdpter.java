/*
 * Shows the cards of a shared FurnitureArray in a RecyclerView, one inflated image view per entry
 * of mCards, read directly on every bind and count. Each bind loads the card's first image URL
 * with Glide and stores the card as the view's tag. Click and focus listeners given through the
 * setters are attached to that image view on each bind. The adapter's own onClick posts to a
 * Handler, which places the whole card list in DataHolder under "data" and starts DetailsActivity
 * at index 0 with shopHidden set.
 */
package evtaro.wqyt.com.nkjgshow.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.net.MalformedURLException;
import java.net.URL;

import evtaro.wqyt.com.nkjgshow.DetailsActivity;
import evtaro.wqyt.com.nkjgshow.R;
import evtaro.wqyt.com.nkjgshow.data.DataHolder;
import evtaro.wqyt.com.nkjgshow.presenter.FurnitureArray;
import androidx.recyclerview.widget.RecyclerView;

public class ShopProductAdpter extends RecyclerView.Adapter implements View.OnClickListener{
    private FurnitureArray furnitureArray;
    private Context context;
    private View.OnClickListener onClickListener;
    private View.OnFocusChangeListener onFocusChangeListener;
    private final String URI_PRE = "android.resource://evtaro.wqyt.com.nkjgshow/";
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the adapter.
     */
    private Handler handler = new Handler();

    public class GridItemHolder extends RecyclerView.ViewHolder {
        public GridItemHolder(View itemView) {
            super(itemView);
        }
    }

    public ShopProductAdpter(FurnitureArray furnitureArray, Context context) {
        this.furnitureArray = furnitureArray;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout's root gets no layout params from the
        // RecyclerView.
        ViewGroup item = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_image, null);
        return new GridItemHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Attached on every bind, so views created before a setter ran still get the current
        // listener.
        if (onClickListener != null) {
            holder.itemView.findViewById(R.id.main_image).setOnClickListener(onClickListener);
        }

        if (onFocusChangeListener != null) {
            holder.itemView.findViewById(R.id.main_image).setOnFocusChangeListener(onFocusChangeListener);
        }
        // An image is loaded only when the card has at least one image URL, and only the first
        // entry of imgList is shown. A recycled view first drops the picture of its last card.
        Glide.clear((ImageView) holder.itemView.findViewById(R.id.main_image));
        if(furnitureArray.mCards.size()>0&&furnitureArray.mCards.get(position).imgList!=null&&!furnitureArray.mCards.get(position).imgList.isEmpty()){
            try {
                // If the string is not a valid URL, MalformedURLException is swallowed and the
                // view stays empty.
                Glide.with(context).load(new URL(furnitureArray.mCards.get(position).imgList.get(0))).centerCrop().into((ImageView) holder.itemView.findViewById(R.id.main_image));
            } catch (MalformedURLException e) {
            }
        }
        // The card is stored as the view's tag, so a click listener can find the clicked item from
        // the view alone.
        holder.itemView.findViewById(R.id.main_image).setTag(furnitureArray.mCards.get(position));
    }

    @Override
    public int getItemCount() {
        // The count follows mCards as it is now, so replacing or growing the list changes what the
        // next layout pass shows.
        return furnitureArray.mCards.size();
    }

    public void setOnItemClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        this.onFocusChangeListener = onFocusChangeListener;
    }

    @Override
    public void onClick(final View v){
        // Posting defers opening the activity until the current click event has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty or null list opens nothing.
                if(furnitureArray.mCards == null || furnitureArray.mCards.size()<=0)
                    return;
                Intent intent = new Intent();
                intent.setClass(v.getContext(), DetailsActivity.class);
                DataHolder.getInstance().pushData("data",furnitureArray.mCards);
                // Index 0 is sent whatever view was clicked; the full list travels through
                // DataHolder, not the Intent.
                intent.putExtra("index", 0);
                intent.putExtra("shopHidden", true);
                v.getContext().startActivity(intent);
            }
        });

    }
}
