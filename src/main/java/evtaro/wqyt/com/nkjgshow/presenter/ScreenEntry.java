/*
 * Gson target for screen data: a list of music URLs and a list of screen-saver entries, each null
 * when its key is missing.
 */
package evtaro.wqyt.com.nkjgshow.presenter;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ScreenEntry {
    @SerializedName(value = "music_urls")
    public List<String> musicUrl;
    @SerializedName(value = "screen_saver")
    public ArrayList<String> screenSaver;
}
