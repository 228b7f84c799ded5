package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.FixedPayInfo;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.api.RatePayInfo;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.NDouProductInfo;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.pay.PaySettings;
import com.nearme.standin.AccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Kebi, N-dou and voucher jobs of GCInternal (issue 9), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class KebiPayTest {
	private static AccountServer server;
	private Activity game;
	private AccountServer.Account acc;
	private final List<Integer> codes = new ArrayList<Integer>();
	private String content;
	private final ApiCallback cb = new ApiCallback() {
		public void onSuccess(String c, int code) {
			content = c;
			codes.add(code);
		}

		public void onFailure(String c, int code) {
			content = c;
			codes.add(code);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = AccountServer.start();
		URLProvider.LOCAL_SERVER = server.url();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startGame() throws Exception {
		for (Class<?> c : new Class<?>[] { GCInternal.class, GameCenterSDK.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		game = Robolectric.buildActivity(Activity.class).setup().get();
		GameCenterSDK.init(new GameCenterSettings("key", "secret") {
			public void onForceReLogin() {
			}
		}, game);
		acc = server.register("payer" + server.accounts.size(), "pwd123");
	}

	@After
	public void resetPay() {
		PaySettings.paid = false;
		PaySettings.onPaid = null;
	}

	private void logIn() throws Exception {
		AccessToken at = new AccessToken(AccountAgent.getInstance().getXauthAccessToken(game, acc.name, "pwd123"));
		GCInternal.getInstance().getAccountManager().refreshCurrentAccountTotally(AccountAgent.getInstance().getGCUserInfo(game, at), at);
	}

	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	private int awaitCode() throws Exception {
		await(() -> !codes.isEmpty());
		return codes.remove(0);
	}

	/** The screen the game's activity started, created. */
	private <T extends Activity> T screen(Class<T> type, Activity from) throws Exception {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(type, it).setup().get();
	}

	/** The next recharge answers paid, and the stand-in server credits the account fen. */
	private void payNext(long fen) {
		PaySettings.paid = true;
		PaySettings.onPaid = (order, amount, token) -> server.credit(acc.name, fen);
	}

	/** The stand-in recharge screen answers. */
	private static void recharge(Activity a) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, r.intent);
	}

	private static <T> T view(Activity a, String id) {
		return (T) a.findViewById(GetResource.getIdResource(id));
	}

	/** Vouchers and account of a pay screen loaded. */
	private static void awaitLoaded(Activity a) throws Exception {
		await(() -> ((TextView) view(a, "nmgc_kebi_balance")).length() > 0
				&& ((ListView) view(a, "nmgc_kebi_vouchers_list")).getAdapter() != null);
	}

	@Test
	public void normalPayTakesTheAmountFromTheBalance() throws Exception {
		logIn();
		server.credit(acc.name, 1000);
		GCInternal.getInstance().doNormalKebiPayment(cb, new PayInfo("N1", "", 600, "gem", "gem", "http://cp/cb"), game);
		assertEquals(1001, awaitCode());
		assertEquals(400, acc.kebi);
	}

	@Test
	public void normalPayTopsUpWhenShortThenPays() throws Exception {
		logIn();
		server.credit(acc.name, 100);
		GCInternal.getInstance().doNormalKebiPayment(cb, new PayInfo("N2", "", 600, "gem", "gem", "http://cp/cb"), game);
		recharge(screen(KebiRealPayActivity.class, game));
		assertEquals(4001, awaitCode());

		payNext(600);
		GCInternal.getInstance().doNormalKebiPayment(cb, new PayInfo("N3", "", 600, "gem", "gem", "http://cp/cb"), game);
		recharge(screen(KebiRealPayActivity.class, game));
		assertEquals(1001, awaitCode());
		assertEquals(100, acc.kebi);
	}

	@Test
	public void ratePayRefusesNoCountThenPaysTheRatedPriceLessTheVoucher() throws Exception {
		logIn();
		server.credit(acc.name, 5000);
		server.addVoucher(acc.name, 500, 1, 0);
		GCInternal.getInstance().doRateKebiPayment(cb, new RatePayInfo("R1", "", "coin", "coin", "http://cp/cb", 10, 100), game);
		KebiRatePayActivity a = screen(KebiRatePayActivity.class, game);
		awaitLoaded(a);
		assertEquals(1, ((ListView) view(a, "nmgc_kebi_vouchers_list")).getAdapter().getCount());
		EditText count = view(a, "nmgc_kebi_input");
		for (String none : new String[] { "", "0" }) {
			count.setText(none);
			((android.view.View) view(a, "nmgc_ok_btn_root")).performClick();
			assertEquals(a.getString(GetResource.getStringResource("input_goods_count")), ShadowToast.getTextOfLatestToast());
		}
		count.setText("250");
		assertEquals("25.00", ((TextView) view(a, "nmgc_kebi_count_bottom")).getText().toString());
		((android.view.View) view(a, "nmgc_ok_btn_root")).performClick();
		assertEquals(1001, awaitCode());
		assertEquals(5000 - (2500 - 500), acc.kebi);
		assertEquals(0, acc.vouchers.size());
	}

	@Test
	public void ratePayBackIsCancel() throws Exception {
		logIn();
		GCInternal.getInstance().doRateKebiPayment(cb, new RatePayInfo("R2", "", "coin", "coin", "http://cp/cb", 10, 100), game);
		screen(KebiRatePayActivity.class, game).onBackPressed();
		assertEquals(1008, awaitCode());
	}

	@Test
	public void fixedPayWithAVoucherTakesThePriceLessTheVoucher() throws Exception {
		logIn();
		server.credit(acc.name, 1000);
		server.addVoucher(acc.name, 300, 2, 500);
		GCInternal.getInstance().doFixedKebiPayment(cb, new FixedPayInfo("F1", "", 1000, "sword", "sword", "http://cp/cb", 1), game);
		KebiFixedPayActivity a = screen(KebiFixedPayActivity.class, game);
		awaitLoaded(a);
		((android.view.View) view(a, "nmgc_ok_btn_root")).performClick();
		assertEquals(1001, awaitCode());
		assertEquals(300, acc.kebi);
		assertEquals(0, acc.vouchers.size());
	}

	@Test
	public void showMoreVouchersOnTheFixedPayScreen() throws Exception {
		logIn();
		for (int i = 0; i < 4; i++) {
			server.addVoucher(acc.name, 100, 1, 0);
		}
		GCInternal.getInstance().doFixedKebiPayment(cb, new FixedPayInfo("F2", "", 1000, "sword", "sword", "http://cp/cb", 1), game);
		KebiFixedPayActivity a = screen(KebiFixedPayActivity.class, game);
		awaitLoaded(a);
		ListView list = view(a, "nmgc_kebi_vouchers_list");
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(list.getAdapter().isEnabled(3));
	}

	@Test
	public void kebiChargeAnswersByTheRecharge() throws Exception {
		logIn();
		GCInternal.getInstance().doShowKebiCharge(game, cb);
		recharge(screen(KebiChargeActivity.class, game));
		assertEquals(4001, awaitCode());

		payNext(1000);
		GCInternal.getInstance().doShowKebiCharge(game, cb);
		recharge(screen(KebiChargeActivity.class, game));
		assertEquals(1001, awaitCode());
		assertEquals(1000, acc.kebi);
	}

	@Test
	public void aCancelledRechargeLetsTheNextOneStart() throws Exception {
		logIn();
		GCInternal.getInstance().doShowKebiCharge(game, cb);
		KebiChargeActivity a = screen(KebiChargeActivity.class, game);
		shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		a.onBackPressed();
		assertEquals(1008, awaitCode());
		GCInternal.getInstance().doShowKebiCharge(game, cb);
		Intent next = shadowOf(screen(KebiChargeActivity.class, game)).getNextStartedActivityForResult().intent;
		assertEquals(com.nearme.wappay.RechargeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void balanceAndNDou() throws Exception {
		logIn();
		server.credit(acc.name, 1234);
		acc.ndou = 50;
		GCInternal.getInstance().doNewGetBalance(cb, game);
		assertEquals(1001, awaitCode());
		assertEquals("1234", new JSONObject(content).getString("gameBalance"));
		GCInternal.getInstance().doGetNDou(cb, game);
		assertEquals(1001, awaitCode());
		assertEquals("50", new JSONObject(content).getString("nDou"));
		GCInternal.getInstance().doPaymentForNDOU(cb, new NDouProductInfo(30, "hat", "D1", "http://cp/cb"), game);
		assertEquals(1001, awaitCode());
		GCInternal.getInstance().doPaymentForNDOU(cb, new NDouProductInfo(30, "hat", "D2", "http://cp/cb"), game);
		assertEquals(5001, awaitCode());
		assertEquals(20, acc.ndou);
	}

	@Test
	public void vouchersExtendInfoAndMessageCount() throws Exception {
		logIn();
		server.addVoucher(acc.name, 300, 2, 500);
		acc.messages = 3;
		GCInternal.getInstance().doGetVouchersInfo(cb, "appKey=key&count=1000", game);
		assertEquals(1001, awaitCode());
		assertEquals(300, new JSONObject(content).getJSONArray("vouList").getJSONObject(0).getInt("vouCount"));
		GCInternal.getInstance().doSubmitExtendInfo(cb, "role=knight", game);
		assertEquals(1001, awaitCode());
		assertEquals("role=knight", acc.roleInfo);
		GCInternal.getInstance().doGetMsgCount(cb, game);
		assertEquals(1001, awaitCode());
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
		gc.doGetVouchersInfo(cb, "appKey=key&count=1000", game);
		gc.doSubmitExtendInfo(cb, "role=knight", game);
		gc.doGetMsgCount(cb, game);
		assertEquals(8, codes.size());
		for (int code : codes) {
			assertEquals(1002, code);
		}
		assertEquals(null, shadowOf(game).peekNextStartedActivity());
	}
}
