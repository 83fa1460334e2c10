/*
 * Response wrapper pairing a list of Category entries with an err string.
 */
package evtaro.wqyt.com.nkjgshow.presenter;

import java.util.List;

public class CategoryObj {
    public List<Category> data;
    public String err;

}
