/*
 * Holds one product listing, which Gson fills with cards from the JSON "list" field. keyword, id
 * and level describe the query, and page counts loaded pages.
 */
package evtaro.wqyt.com.nkjgshow.presenter;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FurnitureArray {
    public String keyword;
    public String id;
    public int level;
    public String err;
    /**
     * Paging starts at 1, not 0.
     */
    public int page = 1;

    @SerializedName("list")
    public List<FurnitureItem> mCards = new ArrayList<FurnitureItem>();
    /**
     * Kept apart from mCards and not bound to any JSON key.
     */
    public List<FurnitureItem> mCachedCards = new ArrayList<FurnitureItem>();
    private boolean noMore; //当前分类是否已全部刷出

    public FurnitureArray() {

    }

    public FurnitureArray(String keyword) {
        this.keyword = keyword;
    }

    public FurnitureArray(String id, String keyword) {
        this.id = id;
        this.keyword = keyword;
    }

    public boolean isNoMore() {
        return noMore;
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
    }
}
