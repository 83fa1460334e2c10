/*
 * Serializable product record that Gson fills from the JSON keys named on its fields. The two
 * constructors build items by hand, each putting its one image URL into imgList. Equality and
 * hashing go by Id alone, so items sharing an Id collapse into one in sets and maps.
 */
package evtaro.wqyt.com.nkjgshow.presenter;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FurnitureItem implements Serializable{
    @SerializedName("high_quality_img_list")
    public List<String> imgList = new ArrayList<>();
    @SerializedName("details")
    public String detail;
    @SerializedName("factory_goods_id")
    public String Id;
    @SerializedName("shop_name")
    public String shopName;
    @SerializedName("mobile_img_url")
    public String image;
    @SerializedName("goods_name")
    public String name;
    @SerializedName("qrcode_param")
    public String qrcode;
    @SerializedName("qrcode_url")
    public String qrcodeUrl;
    @SerializedName("shop_id")
    public String shopId;
    @SerializedName("mall_name")
    public String mallName;
    @SerializedName("introduce")
    public String introduce;

    /**
     * Sets only Id and one image URL, and the other fields stay null.
     */
    public FurnitureItem(String Id, String img) {
        this.Id = Id;
        imgList.add(img);
    }

    public FurnitureItem(String Id, String img, String detail, String qrcode) {
        this.Id = Id;
        this.qrcode = qrcode;
        this.detail = detail;
        imgList.add(img);
    }

    /**
     * Two items are equal when their Id values match, whatever the other fields hold, and hash
     * alike. A null Id on this object throws NullPointerException here.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof FurnitureItem) {
            return this.Id.equals(((FurnitureItem)o).Id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Like equals, this throws NullPointerException when Id is null.
        return Id.hashCode();
    }
}
