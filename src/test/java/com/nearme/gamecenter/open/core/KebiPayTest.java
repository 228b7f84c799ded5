/*
 * Drives GCInternal's Kebi, N-dou, voucher, extend-info and message-count calls against
 * AccountServer, reading results from the callback's codes and content. Each test logs in through
 * logInG2 and keeps the returned Account in acc, whose fields reflect what the server has
 * recorded. Pay screens that need a top-up start a recharge screen for result; recharge answers it
 * with RESULT_OK, and whether that counts as paid is set beforehand by payNext, which makes the
 * server credit the account. Tests check the result codes, balances, vouchers and the screens'
 * refusals.
 */
package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nearme.gamecenter.open.SdkTestSupport;
import com.nearme.gamecenter.open.api.FixedPayInfo;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.api.RatePayInfo;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.oauth.model.NDouProductInfo;
import com.nearme.pay.PaySettings;
import com.nearme.standin.AccountServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Kebi, N-dou and voucher jobs of GCInternal, against the stand-in server. */
public class KebiPayTest extends SdkTestSupport {
	/**
	 * Set by each test from logInG2; payNext's callback reads acc.name when the payment runs, so
	 * acc must be set before it.
	 */
	private AccountServer.Account acc;

	/** The next recharge answers paid, and the stand-in server credits the account fen. */
	private void payNext(long fen) {
		PaySettings.paid = true;
		PaySettings.onPaid = (order, amount, token) -> server.credit(acc.name, fen);
	}

	/** The stand-in recharge screen answers. */
	private static void recharge(Activity a) {
		// Takes the recharge started for result, pops the next plain started activity too, and
		// answers RESULT_OK with the request intent as the data.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, r.intent);
	}

	/** Vouchers and account of a pay screen loaded. */
	private static void awaitLoaded(Activity a) throws Exception {
		// A filled balance and a voucher list with its adapter mean the pay screen has loaded
		// both.
		waitFor(() -> ((TextView) view(a, "nmgc_kebi_balance")).length() > 0
				&& ((ListView) view(a, "nmgc_kebi_vouchers_list")).getAdapter() != null);
	}

	@Test
	public void normalPayTakesTheAmountFromTheBalance() throws Exception {
		acc = logInG2("payer");
		server.credit(acc.name, 1000);
		GCInternal.getInstance().doNormalKebiPayment(cb, new PayInfo("N1", "", 600, "gem", "gem", "http://cp/cb"), game);
		assertEquals(1001, answer());
		// 1000 - 600 = 400 left.
		assertEquals(400, acc.kebi);
	}

	@Test
	public void normalPayTopsUpWhenShortThenPays() throws Exception {
		acc = logInG2("payer");
		server.credit(acc.name, 100);
		GCInternal.getInstance().doNormalKebiPayment(cb, new PayInfo("N2", "", 600, "gem", "gem", "http://cp/cb"), game);
		recharge(next(KebiRealPayActivity.class));
		// A recharge that is not marked paid leaves the payment answered with -4001.
		assertEquals(-4001, answer());

		payNext(600);
		GCInternal.getInstance().doNormalKebiPayment(cb, new PayInfo("N3", "", 600, "gem", "gem", "http://cp/cb"), game);
		recharge(next(KebiRealPayActivity.class));
		assertEquals(1001, answer());
		// 100 + 600 credited by payNext - 600 paid leaves 100.
		assertEquals(100, acc.kebi);
	}

	@Test
	public void ratePayRefusesNoCountThenPaysTheRatedPriceLessTheVoucher() throws Exception {
		acc = logInG2("payer");
		server.credit(acc.name, 5000);
		server.addVoucher(acc.name, 500, 1, 0);
		GCInternal.getInstance().doRateKebiPayment(cb, new RatePayInfo("R1", "", "coin", "coin", "http://cp/cb", 10, 100), game);
		KebiRatePayActivity a = next(KebiRatePayActivity.class);
		awaitLoaded(a);
		assertEquals(1, ((ListView) view(a, "nmgc_kebi_vouchers_list")).getAdapter().getCount());
		EditText count = view(a, "nmgc_kebi_input");
		// An empty count and a count of 0 are both refused with the same toast.
		for (String none : new String[] { "", "0" }) {
			count.setText(none);
			view(a, "nmgc_ok_btn_root").performClick();
			assertEquals(a.getString(GetResource.getStringResource("input_goods_count")), ShadowToast.getTextOfLatestToast());
		}
		count.setText("250");
		// 250 typed shows 25.00, and 2500 Kebi are taken less the 500 voucher, so 5000 - 2000
		// leaves 3000.
		assertEquals("25.00", ((TextView) view(a, "nmgc_kebi_count_bottom")).getText().toString());
		view(a, "nmgc_ok_btn_root").performClick();
		assertEquals(1001, answer());
		assertEquals(5000 - (2500 - 500), acc.kebi);
		// The voucher used is gone from the account.
		assertEquals(0, acc.vouchers.size());
	}

	@Test
	public void ratePayBackIsCancel() throws Exception {
		acc = logInG2("payer");
		GCInternal.getInstance().doRateKebiPayment(cb, new RatePayInfo("R2", "", "coin", "coin", "http://cp/cb", 10, 100), game);
		next(KebiRatePayActivity.class).onBackPressed();
		// Backing out of the rate pay screen answers -1008.
		assertEquals(-1008, answer());
	}

	@Test
	public void fixedPayWithAVoucherTakesThePriceLessTheVoucher() throws Exception {
		acc = logInG2("payer");
		server.credit(acc.name, 1000);
		server.addVoucher(acc.name, 300, 2, 500);
		GCInternal.getInstance().doFixedKebiPayment(cb, new FixedPayInfo("F1", "", 1000, "sword", "sword", "http://cp/cb", 1), game);
		KebiFixedPayActivity a = next(KebiFixedPayActivity.class);
		awaitLoaded(a);
		view(a, "nmgc_ok_btn_root").performClick();
		assertEquals(1001, answer());
		// The 1000 price less the voucher's 300 takes 700 of the 1000 balance, leaving 300.
		assertEquals(300, acc.kebi);
		assertEquals(0, acc.vouchers.size());
	}

	@Test
	public void showMoreVouchersOnTheFixedPayScreen() throws Exception {
		acc = logInG2("payer");
		for (int i = 0; i < 4; i++) {
			server.addVoucher(acc.name, 100, 1, 0);
		}
		GCInternal.getInstance().doFixedKebiPayment(cb, new FixedPayInfo("F2", "", 1000, "sword", "sword", "http://cp/cb", 1), game);
		KebiFixedPayActivity a = next(KebiFixedPayActivity.class);
		awaitLoaded(a);
		ListView list = view(a, "nmgc_kebi_vouchers_list");
		// After clicking position 2 all four vouchers are in the adapter and the last one is
		// enabled.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(list.getAdapter().isEnabled(3));
	}

	@Test
	public void kebiChargeAnswersByTheRecharge() throws Exception {
		acc = logInG2("payer");
		GCInternal.getInstance().doShowKebiCharge(game, cb);
		recharge(next(KebiChargeActivity.class));
		assertEquals(-4001, answer());

		payNext(1000);
		GCInternal.getInstance().doShowKebiCharge(game, cb);
		recharge(next(KebiChargeActivity.class));
		assertEquals(1001, answer());
		assertEquals(1000, acc.kebi);
	}

	@Test
	public void aCancelledRechargeLetsTheNextOneStart() throws Exception {
		acc = logInG2("payer");
		GCInternal.getInstance().doShowKebiCharge(game, cb);
		KebiChargeActivity a = next(KebiChargeActivity.class);
		// Pops the plain started activity, then answers the for-result recharge as cancelled
		// before backing out.
		shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		a.onBackPressed();
		assertEquals(-1008, answer());
		GCInternal.getInstance().doShowKebiCharge(game, cb);
		Intent next = shadowOf(next(KebiChargeActivity.class)).getNextStartedActivityForResult().intent;
		// After the cancelled recharge and -1008, the next charge still starts RechargeActivity
		// for result.
		assertEquals(com.nearme.wappay.RechargeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void balanceAndNDou() throws Exception {
		acc = logInG2("payer");
		server.credit(acc.name, 1234);
		acc.ndou = 50;
		GCInternal.getInstance().doNewGetBalance(cb, game);
		assertEquals(1001, answer());
		// The balance comes back as a string in the content JSON.
		assertEquals("1234", new JSONObject(content).getString("gameBalance"));
		GCInternal.getInstance().doGetNDou(cb, game);
		assertEquals(1001, answer());
		assertEquals("50", new JSONObject(content).getString("nDou"));
		GCInternal.getInstance().doPaymentForNDOU(cb, new NDouProductInfo(30, "hat", "D1", "http://cp/cb"), game);
		assertEquals(1001, answer());
		GCInternal.getInstance().doPaymentForNDOU(cb, new NDouProductInfo(30, "hat", "D2", "http://cp/cb"), game);
		// 50 N-dou pays the first 30; the second 30 finds only 20 and answers -5001.
		assertEquals(-5001, answer());
		assertEquals(20, acc.ndou);
	}

	@Test
	public void vouchersExtendInfoAndMessageCount() throws Exception {
		acc = logInG2("payer");
		server.addVoucher(acc.name, 300, 2, 500);
		acc.messages = 3;
		GCInternal.getInstance().doGetVouchersInfo(cb, "appKey=key1&count=1000", game);
		assertEquals(1001, answer());
		assertEquals(300, new JSONObject(content).getJSONArray("vouList").getJSONObject(0).getInt("vouCount"));
		GCInternal.getInstance().doSubmitExtendInfo(cb, "role=knight", game);
		assertEquals(1001, answer());
		assertEquals("role=knight", acc.roleInfo);
		GCInternal.getInstance().doGetMsgCount(cb, game);
		assertEquals(1001, answer());
		assertEquals("3", content);
	}

	@Test
	public void eachCallWantsALogin() throws Exception {
		GCInternal gc = GCInternal.getInstance();
		gc.doNormalKebiPayment(cb, new PayInfo("X1", "", 600, "gem", "gem", "http://cp/cb"), game);
		gc.doShowKebiCharge(game, cb);
		gc.doNewGetBalance(cb, game);
		gc.doGetNDou(cb, game);
		gc.doPaymentForNDOU(cb, new NDouProductInfo(30, "hat", "X4", "http://cp/cb"), game);
		gc.doGetVouchersInfo(cb, "appKey=key1&count=1000", game);
		gc.doSubmitExtendInfo(cb, "role=knight", game);
		gc.doGetMsgCount(cb, game);
		assertEquals(Collections.nCopies(8, -1002), codes);
		assertEquals(null, shadowOf(game).peekNextStartedActivity());
	}

	/** The recharge screen, which the pay screen must have just started, answers cancelled. */
	private static void cancelRecharge(Activity a) {
		// The plain started activity must be RechargeActivity, and it is answered as cancelled.
		Intent r = shadowOf(a).getNextStartedActivity();
		assertEquals(com.nearme.wappay.RechargeActivity.class.getName(), r.getComponent().getClassName());
		shadowOf(a).receiveResult(r, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void aCancelledTopUpLetsTheNextOneStart() throws Exception {
		acc = logInG2("payer");
		for (String order : new String[] { "N4", "N5" }) {
			GCInternal.getInstance().doNormalKebiPayment(cb, new PayInfo(order, "", 600, "gem", "gem", "http://cp/cb"), game);
			KebiRealPayActivity a = next(KebiRealPayActivity.class);
			cancelRecharge(a);
			a.onBackPressed();
			assertEquals(-1008, answer());
		}
		GCInternal.getInstance().doFixedKebiPayment(cb, new FixedPayInfo("F3", "", 1000, "sword", "sword", "http://cp/cb", 1), game);
		KebiFixedPayActivity f = next(KebiFixedPayActivity.class);
		waitFor(() -> ((TextView) view(f, "nmgc_kebi_balance")).length() > 0);
		for (int i = 0; i < 2; i++) {
			view(f, "nmgc_ok_btn_root").performClick();
			cancelRecharge(f);
		}
	}
}
