/*
 * Adds a goods count to PayInfo and carries it through a Parcel, written after all the PayInfo
 * fields and read back at that same position.
 */
package com.nearme.gamecenter.open.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fixed-price payment: goodsCount goods for the whole amount (in fen).
 */
public class FixedPayInfo extends PayInfo {

    private int goodsCount;

    public FixedPayInfo(String order, String attach, int amount, String productName,
            String productDesc, String callbackUrl, int goodsCount) {
        super(order, attach, amount, productName, productDesc, callbackUrl);
        this.goodsCount = goodsCount;
    }

    private FixedPayInfo(Parcel in) {
        super(in);
        // This is read after super(in) because writeToParcel writes it after the parent's fields;
        // Parcel reads by position.
        goodsCount = in.readInt();
    }

    public int getGoodsCount() {
        return goodsCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(goodsCount);
    }

    /**
     * This CREATOR builds a FixedPayInfo, so goodsCount is restored along with the base fields.
     */
    public static final Parcelable.Creator<FixedPayInfo> CREATOR = new Parcelable.Creator<FixedPayInfo>() {
        public FixedPayInfo createFromParcel(Parcel in) {
            return new FixedPayInfo(in);
        }

        public FixedPayInfo[] newArray(int size) {
            return new FixedPayInfo[size];
        }
    };
}
