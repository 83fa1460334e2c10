/*
 * Gson reads only the reply's data object into updateItem and drops other top-level fields.
 */
package evtaro.wqyt.com.nkjgshow.request;

import com.google.gson.annotations.SerializedName;

/**
 * Response wrapper of get_latest_version.
 */
public class UpdateItemObject {
    @SerializedName("data")
    public UpdateItem updateItem;
}
