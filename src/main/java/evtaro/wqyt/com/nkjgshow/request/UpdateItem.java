package evtaro.wqyt.com.nkjgshow.request;

import com.google.gson.annotations.SerializedName;

/**
 * The latest version the server offers. forceUpdate "1" means the update may not be skipped.
 */
public class UpdateItem {
    @SerializedName("server_version")
    public String serverVersion;
    /**
     * Kept as the server's string; only "1" forces the update.
     */
    @SerializedName("force_update")
    public String forceUpdate;
    @SerializedName("download_url")
    public String downloadUrl;
}
