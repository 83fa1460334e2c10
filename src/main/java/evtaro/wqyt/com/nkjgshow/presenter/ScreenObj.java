/*
 * Response wrapper holding one ScreenEntry under data, plus an err string.
 */
package evtaro.wqyt.com.nkjgshow.presenter;

public class ScreenObj {
    public ScreenEntry data;
    public String err;
}
