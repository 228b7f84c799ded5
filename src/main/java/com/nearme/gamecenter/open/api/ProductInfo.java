package com.nearme.gamecenter.open.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product that the game sells, or the amount of a top-up: price (a product: in fen, the unit of
 * the Kebi balance it is compared with; a top-up: in yuan), the callback url of the game's server,
 * the game's order id, name and description, type (1: the price is per item, so the total is price
 * times count) and count.
 */
public class ProductInfo implements Parcelable {
    /**
     * The price is in fen for a product and in yuan for a top-up. With type 1 it is per item, so a
     * price of 600 fen and a count of 3 give a total of 1800 fen.
     */
    private double amount;
    private String callBackUrl;
    private String partnerOrder;
    private String productName;
    private String productDesc;
    private int type;
    private int count;

    public ProductInfo(double amount, String callBackUrl, String partnerOrder, String productName,
            String productDesc, int type, int count) {
        this.amount = amount;
        this.callBackUrl = callBackUrl;
        this.partnerOrder = partnerOrder;
        this.productName = productName;
        this.productDesc = productDesc;
        this.type = type;
        this.count = count;
    }

    public double getAmount() {
        return amount;
    }

    public String getCallBackUrl() {
        return callBackUrl;
    }

    public String getPartnerOrder() {
        return partnerOrder;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(amount);
        out.writeString(callBackUrl);
        out.writeString(partnerOrder);
        out.writeString(productName);
        out.writeString(productDesc);
        out.writeInt(type);
        out.writeInt(count);
    }

    public static final Parcelable.Creator<ProductInfo> CREATOR = new Parcelable.Creator<ProductInfo>() {
        @Override
        public ProductInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the constructor's
            // parameter order, which matches writeToParcel. Reordering the parameters or the
            // writes breaks the round trip.
            return new ProductInfo(in.readDouble(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public ProductInfo[] newArray(int size) {
            return new ProductInfo[size];
        }
    };
}
