package com.nearme.gamecenter.open.core.util;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * The SIM cards of the phone: slot 0 is card 1, slot 1 card 2.
 */
public class InternalUtils {

	private static TelephonyManager getTelephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static TelephonyManager getTelephony(Context context, int slot) {
		// Bound to the subscription in that slot, so its calls read that card and not the default
		// one.
		return getTelephony(context).createForSubscriptionId(SubscriptionManager.getSubscriptionId(slot));
	}

	/**
	 * 1 both cards are in, 2 only card 1, 3 only card 2 (on a two-card phone), 6 the card of a
	 * one-card phone, 0 no card.
	 */
	public static int initIsDoubleTelephone(Context context) {
		// With a single slot, only the results 0 and 6 are possible.
		if (getTelephony(context).getPhoneCount() < 2) {
			return checkSingleSIMAbsent(context) ? 0 : 6;
		}
		boolean sim1 = !checkSIMAbsent(context, 0);
		boolean sim2 = !checkSIMAbsent(context, 1);
		if (sim1 && sim2) {
			return 1;
		}
		// 0 here means a two-card phone with neither card ready.
		return sim1 ? 2 : sim2 ? 3 : 0;
	}

	public static boolean checkSIMAbsent(Context context, int slot) {
		// Any state but READY counts as absent, including a locked card.
		return getTelephony(context).getSimState(slot) != TelephonyManager.SIM_STATE_READY;
	}

	public static boolean checkSingleSIMAbsent(Context context) {
		return getTelephony(context).getSimState() != TelephonyManager.SIM_STATE_READY;
	}

	public static String getSubscriberId(Context context) {
		return getTelephony(context).getSubscriberId();
	}

	public static String getSubscriberId(Context context, int slot) {
		return getTelephony(context, slot).getSubscriberId();
	}

	/**
	 * The phone number of the card, "" when the card does not tell it.
	 */
	public static String getLine1Number(Context context, int slot) {
		String number = getTelephony(context, slot).getLine1Number();
		return number == null ? "" : number;
	}

	public static void sendTextMessage(int slot, String destination, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		// Sends through the card in the given slot, not the default SMS subscription.
		SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getSubscriptionId(slot))
				.sendTextMessage(destination, scAddress, text, sentIntent, deliveryIntent);
	}
}
