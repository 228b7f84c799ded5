/*
 * Stand-in for the outside vendor ROM dual-SIM helper OppoDoubleSimHelper, written from the project's
 * callers. The phone has no SIM until a test or the example puts IMSIs in the two slots with setSims.
 */
package com.oppo.telephonemanager.sim;

import android.content.Context;
import android.text.TextUtils;

public class OppoDoubleSimHelper {
	private static final String[] sImsi = new String[2];

	/** Puts SIMs in the two slots; null or "" leaves a slot empty. */
	public static void setSims(String imsi1, String imsi2) {
		sImsi[0] = imsi1;
		sImsi[1] = imsi2;
	}

	/** 0 no SIM, 1 both slots, 2 slot 1 only, 3 slot 2 only. */
	public static int initIsDoubleTelephone(Context context) {
		boolean sim1 = !TextUtils.isEmpty(sImsi[0]);
		boolean sim2 = !TextUtils.isEmpty(sImsi[1]);
		return sim1 && sim2 ? 1 : sim1 ? 2 : sim2 ? 3 : 0;
	}

	public static String getSubscriberId(Context context, int slot) {
		return sImsi[slot];
	}
}
