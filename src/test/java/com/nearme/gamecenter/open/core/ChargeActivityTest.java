package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.ProductInfo;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.pay.AppInfo;
import com.nearme.pay.PaySettings;
import com.nearme.standin.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Top-up and pay with too little Kebi through GameCenterSDK (G1), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChargeActivityTest {
	private AccountServer server;
	private Activity game;
	/** onSuccess codes as they are, onFailure codes negated */
	private final List<Integer> codes = new ArrayList<Integer>();
	private final ApiCallback callback = new ApiCallback() {
		public void onSuccess(String content, int code) {
			codes.add(code);
		}

		public void onFailure(String content, int code) {
			codes.add(-code);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = AccountServer.start();
		URLProvider.LOCAL_SERVER = server.url();
		URLProvider.init();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		GameCenterSDK.init(new GameCenterSettings("key", "secret") {
			public void onForceReLogin() {
			}
		}, game);
	}

	@After
	public void tearDown() {
		PaySettings.paid = false;
		PaySettings.onPaid = null;
		AppInfo.NOTIFY_URL = null;
		server.stop();
	}

	private void logIn(String name) throws Exception {
		server.register(name, "pw1");
		GameCenterSDK.getInstance().setLoginInfo(AccountAgent.getInstance().getXauthAccessToken(game, name, "pw1"), false);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertTrue(done.call());
	}

	/** The charge screen that the SDK started, once it shows the account. */
	private ChargeActivity open() throws Exception {
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		final ChargeActivity act = Robolectric.buildActivity(ChargeActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		waitFor(() -> text(act, R.id.nmgc_charge_balance).length() > 0);
		return act;
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void chargeShowsTheAccountAndCreditsKebiOnlyWhenPaid() throws Exception {
		logIn("alice");
		server.payTypes = "1,5";
		GameCenterSDK.getInstance().doShowCharge(callback);
		final ChargeActivity act = open();
		assertEquals("alice", text(act, R.id.nmgc_charge_username));
		assertEquals("0", text(act, R.id.nmgc_charge_balance));
		assertFalse(act.findViewById(R.id.nmgc_button_right).isClickable());
		act.findViewById(R.id.nmgc_card_button_4).performClick(); // a 50 yuan card
		act.findViewById(R.id.nmgc_card_ok).performClick();
		waitFor(() -> act.getString(R.string.nmgc_charge_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("unpaid", server.orderState(server.lastOrder()));
		assertTrue(codes.isEmpty());
		PaySettings.paid = true;
		PaySettings.onPaid = (order, amount, token) -> server.markPaid(order);
		act.findViewById(R.id.nmgc_card_ok).performClick();
		waitFor(() -> !codes.isEmpty());
		assertEquals(Arrays.asList(1001), codes);
		assertEquals(5000, server.account("alice").kebi);
	}

	@Test
	public void chargeRefusesAnEmptyAmount() throws Exception {
		logIn("alice");
		GameCenterSDK.getInstance().doShowCharge(callback);
		ChargeActivity act = open();
		act.findViewById(R.id.nmgc_button_middle).performClick();
		((EditText) act.findViewById(R.id.nmgc_charge_edit)).setText("0"); // a lone 0 is cleared
		act.findViewById(R.id.nmgc_charge_ok).performClick();
		assertEquals(act.getString(R.string.nmgc_charge_empty_hint), ShadowToast.getTextOfLatestToast());
		assertNull(server.lastOrder());
	}

	@Test
	public void chargeSendsTheGamesCallbackUrlWithTheOrder() throws Exception {
		logIn("alice");
		GameCenterSDK.getInstance().doShowCharge(callback, "http://cp.example/notify");
		open().findViewById(R.id.nmgc_card_ok).performClick();
		waitFor(() -> AppInfo.NOTIFY_URL != null);
		assertEquals("http://cp.example/notify", AppInfo.NOTIFY_URL);
	}

	@Test
	public void paymentShortOfKebiTopsUpThenBuys() throws Exception {
		logIn("alice");
		server.credit("alice", 100);
		GameCenterSDK.getInstance().doPayment(callback, new ProductInfo(600, "", "P1", "sword", "sword", 1, 1));
		ChargeActivity act = open();
		assertEquals("500", text(act, R.id.nmgc_charge_needs));
		PaySettings.paid = true;
		PaySettings.onPaid = (order, amount, token) -> server.markPaid(order);
		act.findViewById(R.id.nmgc_card_ok).performClick(); // a 10 yuan card
		waitFor(() -> !codes.isEmpty());
		assertEquals(Arrays.asList(1001), codes);
		assertEquals(100 + 1000 - 600, server.account("alice").kebi);
		GameCenterSDK.getInstance().doPayment(callback, new ProductInfo(600, "", "P2", "sword", "sword", 1, 1));
		open().onBackPressed();
		assertEquals(Arrays.asList(1001, -1008), codes);
	}

	@Test
	public void visitorsBindPhoneButtonOpensBindActivity() throws Exception {
		GameCenterSDK.getInstance().setLoginInfo(AccountAgent.getInstance().visitorReg(game), false);
		GameCenterSDK.getInstance().doShowCharge(callback);
		ChargeActivity act = open();
		View bind = act.findViewById(R.id.nmgc_content_card).findViewById(R.id.nmgc_charge_bind_ok);
		assertEquals(View.VISIBLE, ((View) bind.getParent()).getVisibility());
		bind.performClick();
		ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(BindActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(1003, r.requestCode);
	}
}
