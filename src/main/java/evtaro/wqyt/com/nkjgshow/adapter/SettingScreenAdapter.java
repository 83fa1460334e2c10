/*
 * Shows a list of settings choices by name and highlights one selected row. Each choice holds
 * either an interval value or a music URL. The name view carries its position as tag, so the click
 * listener can map a click back to getItem. setSelectIndex stores the choice and redraws all rows.
 */
package evtaro.wqyt.com.nkjgshow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import evtaro.wqyt.com.nkjgshow.R;
import androidx.recyclerview.widget.RecyclerView;

public class SettingScreenAdapter extends RecyclerView.Adapter {
    private List<SettingsTime> settingsTimes;
    private Context context;
    private View.OnClickListener onClickListener;
    /**
     * -1 means no row is selected.
     */
    private int selectIndex = -1;
    public SettingScreenAdapter(List<SettingsTime> settingsTimes, Context context) {
        this.settingsTimes = settingsTimes;
        this.context = context;
    }

    public void clear() {
        if (settingsTimes != null) {
            settingsTimes.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.settings_screen_selector, null);
        // The click listener must be set before cells are created; one set later does not reach
        // cells that already exist.
        if (onClickListener != null) {
            view.findViewById(R.id.name).setOnClickListener(onClickListener);
        }
        return new GridItemHolder(view);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public static class GridItemHolder extends RecyclerView.ViewHolder {

        public GridItemHolder(View itemView) {
            super(itemView);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        ((TextView) holder.itemView.findViewById(R.id.name)).setText(settingsTimes.get(position).name);
        holder.itemView.findViewById(R.id.name).setTag(position);
        // Both branches set the background, so a recycled row does not keep an old highlight.
        if (selectIndex != -1 && position == selectIndex) {
            holder.itemView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.fastlane_background));
        } else {
            holder.itemView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(android.R.color.transparent));
        }
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
        notifyDataSetChanged();
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    @Override
    public int getItemCount() {
        return settingsTimes.size();
    }
    /**
     * One choice: the first constructor sets an interval and leaves music null, the second sets a
     * music URL and leaves gapTime 0.
     */
    public static class SettingsTime {

        public SettingsTime(int time, String name) {
            gapTime = time;
            this.name = name;
        }

        public SettingsTime(String name, String url) {
            music = url;
            this.name = name;
        }

        public String name;
        public int gapTime = 0;
        public String music;

    }

    /**
     * The position is the one read from the clicked name view's tag.
     */
    public SettingsTime getItem(int position) {
        return settingsTimes.get(position);
    }

}
