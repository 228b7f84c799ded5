/* Stand-in for the outside NearMe platform pay open-SDK's PayRequest, written from the project's callers. */
package com.nearme.platform.opensdk.pay;

public class PayRequest {
	public float mAmount;
	public String mAppVersion;
	public String mChannelId;
	public String mCurrencyName;
	public float mExchangeRatio;
	public String mPartnerId;
	public String mProductDesc;
	public String mProductName;
	public String mPackageName;
	public String mAttach;
	public String mSource;
	public int mCount;
	public int mType;
	public String mAppKey;
	public String mPartnerOrder;
	public String mSign;
	public String mNotifyUrl;
	public String mToken;
	public float mChargeLimit;
	public int mEnv;
}
