/*
 * Switch of the stand-ins for the outside NearMe pay SDKs (com.nearme.pay, com.nearme.wappay,
 * com.nearme.platform.opensdk.pay), written for the project's tests. Every payment answers unpaid,
 * unless a test sets paid: then the next payment answers paid and, first, tells onPaid about it (a
 * test points onPaid at the account/pay server stand-in so that the server knows the order is paid).
 */
package com.nearme.pay;

public class PaySettings {

	public interface OnPaid {
		/** order: the partner order (null for a Kebi recharge); amount in yuan ("-1": the payer chose); token of the payer (null when the SDK has none). */
		void onPaid(String order, String amount, String token);
	}

	/** The next payment answers paid; it is cleared by that payment. */
	public static boolean paid;
	public static OnPaid onPaid;

	/** Called by each pay stand-in once per payment: true when it answers paid. */
	public static boolean pay(String order, String amount, String token) {
		boolean isPaid = paid;
		paid = false;
		if (isPaid && onPaid != null) {
			onPaid.onPaid(order, amount, token);
		}
		return isPaid;
	}
}
