/* Stand-in for the outside NearMe WAP pay SDK's NearMeRechargeResult ("1001" = recharged), written from the project's callers. */
package com.nearme.wappay;

import android.os.Parcel;
import android.os.Parcelable;

public class NearMeRechargeResult implements Parcelable {
	private final String mResultCode;

	NearMeRechargeResult(String resultCode) {
		mResultCode = resultCode;
	}

	public String getResultCode() {
		return mResultCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mResultCode);
	}

	public static final Creator<NearMeRechargeResult> CREATOR = new Creator<NearMeRechargeResult>() {
		public NearMeRechargeResult createFromParcel(Parcel source) {
			return new NearMeRechargeResult(source.readString());
		}

		public NearMeRechargeResult[] newArray(int size) {
			return new NearMeRechargeResult[size];
		}
	};
}
