/*
 * Lists keyword entries as text cells, each bound to one FurnitureArray, and lets callers look an
 * entry up by its keyword. The list passed to the constructor is used as is, so add and clear
 * change it. add does not notify the view, while clear does. Click and focus listeners set
 * beforehand are attached at bind time, and each text view is tagged with its FurnitureArray so
 * handlers can read the entry.
 */
package evtaro.wqyt.com.nkjgshow.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import evtaro.wqyt.com.nkjgshow.R;
import evtaro.wqyt.com.nkjgshow.presenter.FurnitureArray;
import androidx.recyclerview.widget.RecyclerView;

public class KeywordsAdpter extends RecyclerView.Adapter {
    private final String URI_PRE = "android.resource://evtaro.wqyt.com.nkjgshow/";
    private static final int GRID_ITEM_WIDTH = 200;
    private static final int GRID_ITEM_HEIGHT = 200;
    private List<FurnitureArray> furnitureArrays;
    private Context context;
    private View.OnClickListener onClickListener;
    private View.OnFocusChangeListener onFocusChangeListener;
    public KeywordsAdpter(List<FurnitureArray> furnitureArrays, Context context) {
        this.furnitureArrays = furnitureArrays;
        this.context = context;
    }

    public void clear() {
        furnitureArrays.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.keyword_selector, null);

        return new GridItemHolder(view);
    }

    public void add(FurnitureArray array) {
        furnitureArrays.add(array);
    }

    /**
     * Returns the first entry whose keyword equals the argument, or null when none does.
     */
    public FurnitureArray findFurnitureArray(String keyword) {
        for (FurnitureArray furnitureArray : furnitureArrays) {
            if (furnitureArray.keyword.equals(keyword)) {
                return furnitureArray;
            }
        }
        return null;
    }

    public  static class GridItemHolder extends RecyclerView.ViewHolder {

        public GridItemHolder(View itemView) {
            super(itemView);

        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Listeners are attached on every bind, so ones set after cells exist still reach them
        // once rebound.
        if (onClickListener != null) {
            holder.itemView.findViewById(R.id.keyword_txt).setOnClickListener(onClickListener);
        }
        if (onFocusChangeListener != null) {
            holder.itemView.findViewById(R.id.keyword_txt).setOnFocusChangeListener(onFocusChangeListener);
        }

        FurnitureArray keywordItem = furnitureArrays.get(position);
        // Entries of level 2 get the second focus background and 16sp text.
        if (keywordItem.level == 2) {
            holder.itemView.findViewById(R.id.keyword_txt).setBackgroundResource(R.drawable.fouce_selector2);
            ((TextView)holder.itemView.findViewById(R.id.keyword_txt)).setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        }

        ((TextView)holder.itemView.findViewById(R.id.keyword_txt)).setText(keywordItem.keyword);
        // The tag carries the whole entry for the click and focus handlers.
        holder.itemView.findViewById(R.id.keyword_txt).setTag(furnitureArrays.get(position));
    }

    @Override
    public int getItemCount() {
        return furnitureArrays.size();
    }

    public void setOnItemClickListener(View.OnClickListener itemClickListener) {
        this.onClickListener = itemClickListener;
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        this.onFocusChangeListener = onFocusChangeListener;
    }
}
