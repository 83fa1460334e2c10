/*
 * Process-wide singleton map for handing objects between screens without putting them in an
 * Intent. pullData reads and removes an entry, so a second pull of the same tag returns null.
 * getData reads without removing, and pushData and putData both overwrite an existing value for
 * the key.
 */
package evtaro.wqyt.com.nkjgshow.data;

import java.util.HashMap;

public class DataHolder {
    private static DataHolder mDataHolder;

    private final HashMap<String, Object> mData = new HashMap<>();

    private DataHolder() {

    }

    public static DataHolder getInstance() {
        if (mDataHolder == null) {
            mDataHolder = new DataHolder();
        }
        return mDataHolder;
    }


    /**
     * 取出数据，以Tag为key
     *
     * @param tag
     * @return 返回set进来的数据
     */
    public Object pullData(String tag) {
        Object object = mData.get(tag);
        mData.remove(tag);
        return object;
    }

    /**
     * 存入数据,以Tag为key，存入Object
     *
     * @param tag
     * @param object
     */
    public void pushData(String tag, Object object) {
        mData.put(tag, object);
    }

    public Object getData(String key) {
        return mData.get(key);
    }

    public void putData(String key, Object value) {
        mData.put(key, value);
    }

    public boolean isContain(String key) {
        return mData.containsKey(key);
    }
}
