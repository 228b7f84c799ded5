package com.nearme.gamecenter.open.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A payment in the game's own currency: rate units of it cost one Kebi; the pay screen starts
 * with defaultShowCount units and sets the amount from the count the player enters.
 */
public class RatePayInfo extends PayInfo {

    private int rate;
    private int defaultShowCount;

    public RatePayInfo(String order, String attach, String productName, String productDesc,
            String callbackUrl, int rate, int defaultShowCount) {
        // Starts with amount 0, and the pay screen sets it from the entered count. With rate 10, a
        // count of 50 units costs 5 Kebi.
        super(order, attach, 0, productName, productDesc, callbackUrl);
        this.rate = rate;
        this.defaultShowCount = defaultShowCount;
    }

    /**
     * super(in) must come first: writeToParcel writes the PayInfo fields before rate and
     * defaultShowCount, so they are read back in that order.
     */
    private RatePayInfo(Parcel in) {
        super(in);
        rate = in.readInt();
        defaultShowCount = in.readInt();
    }

    public int getRate() {
        return rate;
    }

    public int getDefaultShowCount() {
        return defaultShowCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(rate);
        dest.writeInt(defaultShowCount);
    }

    public static final Parcelable.Creator<RatePayInfo> CREATOR = new Parcelable.Creator<RatePayInfo>() {
        public RatePayInfo createFromParcel(Parcel in) {
            return new RatePayInfo(in);
        }

        public RatePayInfo[] newArray(int size) {
            return new RatePayInfo[size];
        }
    };
}
