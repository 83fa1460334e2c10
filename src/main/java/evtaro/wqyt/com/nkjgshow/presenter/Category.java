package evtaro.wqyt.com.nkjgshow.presenter;

import com.google.gson.annotations.SerializedName;

/**
 * One goods class of the first or second level, as the server lists it and the app caches it.
 */
public class Category {
    /**
     * Gson reads and writes these JSON keys, so renaming the Java fields leaves the JSON
     * unchanged.
     */
    @SerializedName("goods_class_id")
    private String id;
    @SerializedName("goods_class_name")
    private String name;

    public Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
