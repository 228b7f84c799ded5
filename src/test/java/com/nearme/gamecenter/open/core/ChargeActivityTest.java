/*
 * Exercises ChargeActivity, opened through GameCenterSDK.doShowCharge or doPayment, against
 * AccountServer and the PaySettings switches of the pay library. open waits until the balance text
 * is filled before a test touches the screen. PaySettings.paid decides whether the next payment
 * counts as paid, and onPaid lets the test mark the server order paid so that the server credits
 * Kebi. Tests check the order state, the Kebi on the server, the amounts the screen shows or
 * prefills, and codes, the result codes the callback cb has received.
 */
package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.SdkTestSupport;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.ProductInfo;
import com.nearme.pay.AppInfo;
import com.nearme.pay.PaySettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Top-up and pay with too little Kebi through GameCenterSDK, against the stand-in server. */
public class ChargeActivityTest extends SdkTestSupport {

	/** The charge screen that the SDK started, once it shows the account. */
	private ChargeActivity open() throws Exception {
		ChargeActivity act = next(ChargeActivity.class);
		waitFor(() -> text(act, R.id.nmgc_charge_balance).length() > 0);
		return act;
	}

	@Test
	public void chargeShowsTheAccountAndCreditsKebiOnlyWhenPaid() throws Exception {
		logInG1("alice");
		server.payTypes = "1,5";
		GameCenterSDK.getInstance().doShowCharge(cb);
		ChargeActivity act = open();
		assertEquals("alice", text(act, R.id.nmgc_charge_username));
		assertEquals("0", text(act, R.id.nmgc_charge_balance));
		assertFalse(act.findViewById(R.id.nmgc_button_right).isClickable());
		act.findViewById(R.id.nmgc_card_button_4).performClick(); // a 50 yuan card
		act.findViewById(R.id.nmgc_card_ok).performClick();
		// With PaySettings.paid unset the card payment fails: fail toast, the order stays unpaid
		// and no code reaches the callback.
		waitFor(() -> act.getString(R.string.nmgc_charge_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("unpaid", server.orderState(server.lastOrder()));
		assertTrue(codes.isEmpty());
		PaySettings.paid = true;
		// Marking the order paid makes the server credit it; the 50 yuan card shows as 5000 Kebi
		// below.
		PaySettings.onPaid = (order, amount, token) -> server.markPaid(order);
		act.findViewById(R.id.nmgc_card_ok).performClick();
		assertEquals(1001, delayedAnswer());
		assertTrue(codes.isEmpty());
		assertEquals(5000, server.account("alice").kebi);
	}

	@Test
	public void chargeRefusesAnEmptyAmount() throws Exception {
		logInG1("alice");
		GameCenterSDK.getInstance().doShowCharge(cb);
		ChargeActivity act = open();
		act.findViewById(R.id.nmgc_button_middle).performClick();
		((EditText) act.findViewById(R.id.nmgc_charge_edit)).setText("0"); // a lone 0 is cleared
		act.findViewById(R.id.nmgc_charge_ok).performClick();
		// An empty amount is refused with a toast and no order reaches the server.
		assertEquals(act.getString(R.string.nmgc_charge_empty_hint), ShadowToast.getTextOfLatestToast());
		assertNull(server.lastOrder());
	}

	@Test
	public void chargeSendsTheGamesCallbackUrlWithTheOrder() throws Exception {
		logInG1("alice");
		GameCenterSDK.getInstance().doShowCharge(cb, "http://cp.example/notify");
		open().findViewById(R.id.nmgc_card_ok).performClick();
		// The URL given to doShowCharge is set on AppInfo.NOTIFY_URL only once the order is
		// placed, so it is polled.
		waitFor(() -> AppInfo.NOTIFY_URL != null);
		assertEquals("http://cp.example/notify", AppInfo.NOTIFY_URL);
	}

	@Test
	public void paymentShortOfKebiTopsUpThenBuys() throws Exception {
		logInG1("alice");
		server.credit("alice", 100);
		GameCenterSDK.getInstance().doPayment(cb, new ProductInfo(600, "", "P1", "sword", "sword", 1, 1));
		ChargeActivity act = open();
		// The product costs 600 and the balance is 100, so 500 is shown as needed.
		assertEquals("500", text(act, R.id.nmgc_charge_needs));
		PaySettings.paid = true;
		PaySettings.onPaid = (order, amount, token) -> server.markPaid(order);
		act.findViewById(R.id.nmgc_card_ok).performClick(); // a 10 yuan card
		waitFor(() -> !codes.isEmpty());
		assertEquals(Arrays.asList(1001), codes);
		// 100 + 1000 from the 10 yuan card - 600 for the sword leaves 500.
		assertEquals(100 + 1000 - 600, server.account("alice").kebi);
		GameCenterSDK.getInstance().doPayment(cb, new ProductInfo(600, "", "P2", "sword", "sword", 1, 1));
		// Backing out of the second payment appends -1008 after the first 1001.
		open().onBackPressed();
		assertEquals(Arrays.asList(1001, -1008), codes);
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void paymentShortByAFractionPrefillsTheRoundedUpAmountInACommaLocale() throws Exception {
		logInG1("alice");
		server.credit("alice", 100);
		GameCenterSDK.getInstance().doPayment(cb, new ProductInfo(600.5, "", "P1", "sword", "sword", 1, 1));
		ChargeActivity act = open();
		// 600.5 - 100 shows as 500.5, and the amount field is prefilled with 501, rounded up; both
		// assertions expect a point, not a comma, in this German locale.
		assertEquals("500.5", text(act, R.id.nmgc_charge_needs));
		assertEquals("501", text(act, R.id.nmgc_charge_edit));
	}

	@Test
	public void aRotationWhileThePaymentRunsPaysOnce() throws Exception {
		logInG1("alice");
		GameCenterSDK.getInstance().doPayment(cb, new ProductInfo(600, "", "P1", "sword", "sword", 1, 1));
		// The intent is taken before the activity is built so the balance can be credited first.
		Intent it = started();
		server.credit("alice", 600); // topped up before the screen reads the balance: it pays at once
		ChargeActivity act = Robolectric.buildActivity(ChargeActivity.class, it).setup().get();
		waitFor(() -> text(act, R.id.nmgc_charge_balance).length() > 0);
		// A configuration change while paying must not pay twice: after the single answer, waiting
		// and idling leave codes empty.
		act.onConfigurationChanged(act.getResources().getConfiguration());
		assertEquals(1001, answer());
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertTrue(codes.isEmpty());
	}
}
