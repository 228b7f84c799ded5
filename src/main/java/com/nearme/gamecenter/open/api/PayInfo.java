/*
 * Holds a payment request and moves it across a Parcel. The values passed to the constructor have
 * no setters, except amount; the three voucher fields are set later through setters and stay 0
 * until then. writeToParcel and the Parcel constructor handle the fields in one order, five
 * strings then four ints, and subclasses append their own fields after these.
 */
package com.nearme.gamecenter.open.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Kebi payment the game asks for: its order id, attach data, product, callback url and amount
 * (in fen), plus the voucher the pay screen picks.
 */
public class PayInfo implements Parcelable {

    private String order;
    private String attach;
    private String productName;
    private String productDesc;
    private String callbackUrl;
    private int amount;
    /**
     * The voucher fields are not constructor arguments and start at 0.
     */
    private int voucherId;
    private int voucherType;
    private int voucherCount;

    public PayInfo(String order, String attach, int amount, String productName,
            String productDesc, String callbackUrl) {
        this.order = order;
        this.attach = attach;
        this.amount = amount;
        this.productName = productName;
        this.productDesc = productDesc;
        this.callbackUrl = callbackUrl;
    }

    /**
     * This is protected so that subclasses can read these fields first and then their own. The
     * order must match writeToParcel exactly.
     */
    protected PayInfo(Parcel in) {
        order = in.readString();
        attach = in.readString();
        productName = in.readString();
        productDesc = in.readString();
        callbackUrl = in.readString();
        amount = in.readInt();
        voucherId = in.readInt();
        voucherType = in.readInt();
        voucherCount = in.readInt();
    }

    public String getOrder() {
        return order;
    }

    public String getAttach() {
        return attach;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * RatePayInfo passes 0 to the constructor, so any other amount it carries has to be set here.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public int getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(int voucherType) {
        this.voucherType = voucherType;
    }

    public int getVoucherCount() {
        return voucherCount;
    }

    public void setVoucherCount(int voucherCount) {
        this.voucherCount = voucherCount;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order matches the Parcel constructor field by field; a new field must go in the same
        // place in both.
        dest.writeString(order);
        dest.writeString(attach);
        dest.writeString(productName);
        dest.writeString(productDesc);
        dest.writeString(callbackUrl);
        dest.writeInt(amount);
        dest.writeInt(voucherId);
        dest.writeInt(voucherType);
        dest.writeInt(voucherCount);
    }

    public static final Parcelable.Creator<PayInfo> CREATOR = new Parcelable.Creator<PayInfo>() {
        public PayInfo createFromParcel(Parcel in) {
            return new PayInfo(in);
        }

        public PayInfo[] newArray(int size) {
            return new PayInfo[size];
        }
    };
}
