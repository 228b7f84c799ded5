package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nearme.aidl.UserEntity;
import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.dialog.AccountListDia;
import com.nearme.gamecenter.open.core.dialog.AutoLoginDialog;
import com.nearme.gamecenter.open.core.dialog.FastLoginDia;
import com.nearme.gamecenter.open.core.dialog.NewRoleDialog;
import com.nearme.gamecenter.open.core.dialog.OnKeyRegSetPswDia;
import com.nearme.gamecenter.open.core.dialog.RegWarningClauseDia;
import com.nearme.gamecenter.open.core.dialog.ShowSwitchRoleDialog;
import com.nearme.gamecenter.open.core.dialog.TrueVisitorUpgradeDiaLocal;
import com.nearme.gamecenter.open.core.dialog.VisitorLocalUpgradeDia;
import com.nearme.gamecenter.open.core.dialog.VisitorUpgradeDiaSecond;
import com.nearme.gamecenter.open.core.dialog.VisitorUpgradeDiaThirdConfirm;
import com.nearme.gamecenter.open.core.dialog.VisitorUpgradeHintDia;
import com.nearme.gamecenter.open.core.dialog.VisitorUpgradeSuccessDia;
import com.nearme.gamecenter.open.core.dialog.WhatIsGameID;
import com.nearme.gamecenter.open.core.dialog.visitorUpgradeThirdDia;
import com.nearme.gamecenter.open.core.framework.ApiBusiness;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.pay.PaySettings;
import com.nearme.standin.AccountServer;
import com.oppo.telephonemanager.sim.OppoDoubleSimHelper;
import com.oppo.usercenter.opensdk.widget.InputView;
import com.oppo.usercenter.sdk.AccountAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** G3 login through the user centre, game roles, visitor upgrade dialogs and platform pay (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class UcJobsTest {
	private static AccountServer server;
	private Activity game;
	private final List<String> results = new ArrayList<String>();
	private final ApiCallback callback = new ApiCallback() {
		@Override
		public void onSuccess(String content, int code) {
			results.add(code + ":" + content);
		}

		@Override
		public void onFailure(String content, int code) {
			results.add(code + ":" + content);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = AccountServer.start();
		URLProvider.LOCAL_SERVER = server.url();
		URLProvider.init();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startGame() throws Exception {
		for (Class<?> c : new Class<?>[] { GameCenterSDK.class, GCInternal.class }) {
			Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		game = Robolectric.buildActivity(Activity.class).setup().get();
		GameCenterSDK.init(new GameCenterSettings("key1", "secret1") {
			@Override
			public void onForceReLogin() {
			}
		}, game);
	}

	@After
	public void resetStandIns() {
		AccountAgent.setAccount(null, null);
		AccountAgent.ACCOUNTS.clear();
		AccountAgent.NUMBERS.clear();
		AccountAgent.SMS.clear();
		OppoDoubleSimHelper.setSims(null, null);
		PaySettings.paid = false;
		PaySettings.onPaid = null;
		OppoLogoActivity.mIsUcLogin = false;
		OppoLogoActivity.upgradeVisitorClickedOnUCLogin = false;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The last shown dialog of that class that is still showing, or null. */
	@SuppressWarnings("unchecked")
	private static <T extends Dialog> T shown(Class<T> c) {
		List<Dialog> all = ShadowDialog.getShownDialogs();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (c.isInstance(all.get(i)) && all.get(i).isShowing()) {
				return (T) all.get(i);
			}
		}
		return null;
	}

	private static <T extends View> T view(Dialog d, String id) {
		return d.findViewById(GetResource.getIdResource(id));
	}

	/** Starts the G3 login screen for a call of the game, as its starter would, and lets its logo pass. */
	private void startLogin() {
		ApiBusiness call = new ApiBusiness(callback, (ApiManager) GCInternal.getInstance().getService("api_service"), game) {
			@Override
			public void onExcute() {
			}
		};
		call.executeSelf();
		Intent it = new Intent(game, OppoLogoActivity.class).putExtra("api_id", call.hashCode());
		Robolectric.buildActivity(OppoLogoActivity.class, it).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Waits for the answer of the call, letting the time of the auto-login dialog pass. */
	private String result() throws InterruptedException {
		waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return !results.isEmpty();
		});
		return results.remove(0);
	}

	/** Logs in through the logo screen with the user centre's account name, which has a role on the server. */
	private AccountManager loginG3(String name, String role) throws Exception {
		server.register(name, "pwd123").roles.add(role);
		AccountAgent.setAccount(name, name);
		startLogin();
		waitFor(() -> shown(AutoLoginDialog.class) != null);
		assertTrue(result().startsWith("1001:"));
		return GCInternal.getInstance().getAccountManager();
	}

	@Test
	public void userCentreAccountLogsInAndSwitchesToAnotherAccount() throws Exception {
		AccountManager am = loginG3("alice", "7_0_Knight");
		assertEquals("alice", am.getCurrentLoginAccount().getUsername());
		assertEquals("Knight", am.getCurrentLoginRoleInfo().getRoleName());

		// the user centre now has bob: the last account (alice) is offered, "switch" lists both
		server.register("bob", "pwd123").roles.add("8_0_Mage");
		AccountAgent.setAccount("bob", "bob");
		startLogin();
		waitFor(() -> shown(AutoLoginDialog.class) != null);
		AutoLoginDialog auto = shown(AutoLoginDialog.class);
		assertTrue(this.<TextView>view(auto, "dialog_auto_login_user").getText().toString().contains("alice"));
		view(auto, "switch_btn").performClick();
		view(shown(ShowSwitchRoleDialog.class), "nmgc_switch_account").performClick();
		ListView list = view(shown(AccountListDia.class), "account_list");
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 1);
		waitFor(() -> shown(AutoLoginDialog.class) != null);
		assertTrue(result().startsWith("1001:"));
		assertEquals("bob", am.getCurrentLoginAccount().getUsername());
	}

	@Test
	public void fastLoginRegistersTheSimAtTheUserCentreAndLogsIn() throws Exception {
		OppoDoubleSimHelper.setSims("460001234567890", null);
		AccountAgent.NUMBERS.put("460001234567890", "13800000001");
		server.register("13800000001", null).roles.add("9_0_Rogue"); // the game account of that phone
		startLogin();
		view(shown(FastLoginDia.class), "nmgc_login_now").performClick();
		waitFor(() -> shown(OnKeyRegSetPswDia.class) != null);
		OnKeyRegSetPswDia set = shown(OnKeyRegSetPswDia.class);
		assertTrue(this.<TextView>view(set, "text_reg_success_account").getText().toString().contains("13800000001"));
		view(set, "register_clause").performClick();
		shown(RegWarningClauseDia.class).dismiss();
		this.<InputView>view(set, "register_password_input_view").setText("secret12");
		this.<CheckBox>view(set, "register_attention_matter_agree").setChecked(true);
		view(set, "submit_psw").performClick();
		assertTrue(result().startsWith("1001:"));
		assertEquals("13800000001", GCInternal.getInstance().getAccountManager().getCurrentLoginAccount().getUsername());
		assertTrue(AccountAgent.isLogin(game, "") && AccountAgent.ACCOUNTS.get("13800000001") != null);
	}

	@Test
	public void otherAccountWithoutOneAtTheUserCentreFailsTheLogin() throws Exception {
		startLogin();
		view(shown(FastLoginDia.class), "nmgc_login_with_other_account").performClick();
		assertTrue(result().startsWith("30001004:"));
	}

	@Test
	public void newRoleIsCreatedChosenAndReported() throws Exception {
		GCInternal.getInstance().doGetCurrRoleInfo(callback, game);
		assertTrue(results.remove(0).startsWith("7000:"));
		server.register("carol", "pwd123").roles.add("11_0_Archer");
		AccountAgent.setAccount("carol", "carol");
		startLogin();
		waitFor(() -> shown(AutoLoginDialog.class) != null);
		view(shown(AutoLoginDialog.class), "switch_btn").performClick();
		ShowSwitchRoleDialog roles = shown(ShowSwitchRoleDialog.class);
		view(roles, "nmgc_what_is_role").performClick();
		WhatIsGameID what = shown(WhatIsGameID.class);
		view(what, "nmgc_back").performClick();
		assertFalse(what.isShowing());
		view(roles, "nmgc_add_new_role").performClick();
		NewRoleDialog add = shown(NewRoleDialog.class);
		this.<EditText>view(add, "nmgc_new_role").setText("Wizard");
		view(add, "nmgc_sure").performClick();
		waitFor(() -> !add.isShowing());
		assertEquals("Wizard", this.<Spinner>view(roles, "nmgc_role_spinner").getSelectedItem());
		view(roles, "nmgc_start_game").performClick();
		assertTrue(result().startsWith("1001:"));
		GCInternal.getInstance().doGetCurrRoleInfo(callback, game);
		String created = server.account("carol").roles.get(1);
		assertEquals("1001:" + created.substring(0, created.indexOf('_')) + "_Wizard", results.get(0));
	}

	@Test
	public void visitorUpgradeDialogsMakeNamedAccounts() throws Exception {
		AccountManager am = GCInternal.getInstance().getAccountManager();
		new VisitorUpgradeHintDia(game, 0).show();
		view(shown(VisitorUpgradeHintDia.class), "want_upgrade").performClick();
		TrueVisitorUpgradeDiaLocal local = shown(TrueVisitorUpgradeDiaLocal.class);
		this.<EditText>view(local, "nmgc_username").setText("hero01");
		this.<EditText>view(local, "nmgc_psw").setText("secret12");
		view(local, "nmgc_upgrade").performClick();
		waitFor(() -> am.isLogin() && "hero01".equals(am.getCurrentLoginAccount().getUsername()));
		assertFalse(server.account("hero01").visitor);

		new visitorUpgradeThirdDia(game, 0, new Handler(Looper.getMainLooper())).show();
		view(shown(visitorUpgradeThirdDia.class), "nmgc_not_to_upgrade").performClick();
		view(shown(VisitorUpgradeDiaThirdConfirm.class), "nmgc_upgrade_visitor").performClick();
		VisitorLocalUpgradeDia chain = shown(VisitorLocalUpgradeDia.class);
		this.<EditText>view(chain, "nmgc_username").setText("hero02");
		this.<EditText>view(chain, "nmgc_psw").setText("secret12");
		view(chain, "nmgc_upgrade").performClick();
		waitFor(() -> shown(VisitorUpgradeSuccessDia.class) != null);
		assertTrue(this.<TextView>view(shown(VisitorUpgradeSuccessDia.class), "nmgc_upgrade_dia_content").getText().toString().contains("hero02"));
		assertFalse(server.account("hero02").visitor);

		// the second dialog upgrades through the user centre's login
		AccountAgent.setAccount("hero03", "hero03");
		List<Object> answers = new ArrayList<Object>();
		new VisitorUpgradeDiaSecond(game, 0, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.obj);
			}
		}).show();
		view(shown(VisitorUpgradeDiaSecond.class), "nmgc_go_upgrade_visitor").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("hero03", ((UserEntity) answers.get(0)).getAuthToken());
		assertTrue(OppoLogoActivity.upgradeVisitorClickedOnUCLogin);
	}

	@Test
	public void kebiPayGoesThroughThePlatformPayApp() throws Exception {
		loginG3("dave", "12_0_Thief");
		GCInternal.getInstance().doKebiPay(callback, new PayInfo("g-1", "a", 600, "Sword", "A sword", "http://cb"), game);
		assertTrue(result().startsWith("4001:"));
		assertEquals("unpaid", server.orderState(server.lastOrder()));

		PaySettings.paid = true;
		PaySettings.onPaid = (order, amount, token) -> server.markPaid(order);
		GCInternal.getInstance().doKebiPay(callback, new PayInfo("g-2", "a", 600, "Sword", "A sword", "http://cb"), game);
		assertTrue(result().startsWith("1001:"));
		assertEquals("paid", server.orderState(server.lastOrder()));
	}

	@Test
	public void userInfoForTheGameServerUsesTheRoleToken() throws Exception {
		AccountManager am = loginG3("erin", "13_0_Bard");
		GCInternal.getInstance().doNewGetUesrInfo(callback, game, true);
		String info = result();
		assertEquals("erin", new JSONObject(info.substring(info.indexOf(':') + 1)).getJSONObject("BriefUser").getString("userName"));
		assertEquals(am.getCurrentLoginAccount().getTokenKey() + "_13",
				new JSONObject(GCInternal.getInstance().getAccessToken4CP()).getString("oauth_token"));
	}
}
