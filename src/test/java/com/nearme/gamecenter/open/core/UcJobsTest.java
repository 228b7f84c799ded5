/*
 * Covers login through the user-centre AccountAgent: the OppoLogoActivity screen, auto-login and
 * switching, fast SIM login, role creation, visitor upgrade dialogs, Kebi pay and the game-server
 * token. AccountAgent, OppoDoubleSimHelper and OppoLogoActivity keep static state that tests set.
 * resetStandIns clears that state after each test so one test's account or SIM cannot reach the
 * next. startLogin opens the logo screen for a bare ApiBusiness, and loginG3 builds on it to reach
 * a logged-in AccountManager.
 */
package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nearme.aidl.UserEntity;
import com.nearme.gamecenter.open.SdkTestSupport;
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
import com.nearme.pay.PaySettings;
import com.oppo.telephonemanager.sim.OppoDoubleSimHelper;
import com.oppo.usercenter.opensdk.widget.InputView;
import com.oppo.usercenter.sdk.AccountAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Login through the user centre, game roles, visitor upgrade dialogs and platform pay. */
public class UcJobsTest extends SdkTestSupport {

	@After
	public void resetStandIns() {
		// AccountAgent's maps, the SIM pair and both OppoLogoActivity flags are static and outlive
		// the test. Each one set by some test is cleared here.
		AccountAgent.setAccount(null, null);
		AccountAgent.ACCOUNTS.clear();
		AccountAgent.NUMBERS.clear();
		AccountAgent.SMS.clear();
		OppoDoubleSimHelper.setSims(null, null);
		OppoLogoActivity.mIsUcLogin = false;
		OppoLogoActivity.upgradeVisitorClickedOnUCLogin = false;
	}

	/** Starts the user-centre login screen for a call of the game, as its starter would, and lets its logo pass. */
	private void startLogin() {
		// The call's onExcute does nothing. It is registered by executeSelf before the screen is
		// built, and the intent carries its hashCode as api_id, which ties the screen's answer to
		// cb.
		ApiBusiness call = new ApiBusiness(cb, (ApiManager) GCInternal.getInstance().getService("api_service"), game) {
			@Override
			public void onExcute() {
			}
		};
		call.executeSelf();
		Intent it = new Intent(game, OppoLogoActivity.class).putExtra("api_id", call.hashCode());
		Robolectric.buildActivity(OppoLogoActivity.class, it).setup();
		// Advances one second of main-looper time so the logo step has run before the caller looks
		// for a dialog.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Logs in through the logo screen with the user centre's account name, which has a role on the server. */
	private AccountManager loginG3(String name, String role) throws Exception {
		// The role string uses the "id_0_Name" form that getRoleName and the token checks read.
		// For "7_0_Knight" the role name is Knight.
		server.register(name, "pwd123").roles.add(role);
		AccountAgent.setAccount(name, name);
		startLogin();
		dialog(AutoLoginDialog.class);
		assertEquals(1001, delayedAnswer());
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
		AutoLoginDialog auto = dialog(AutoLoginDialog.class);
		assertTrue(this.<TextView>view(auto, "dialog_auto_login_user").getText().toString().contains("alice"));
		view(auto, "switch_btn").performClick();
		view(dialog(ShowSwitchRoleDialog.class), "nmgc_switch_account").performClick();
		ListView list = view(dialog(AccountListDia.class), "account_list");
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Position 1 in the account list picks bob, while the auto-login dialog had offered alice,
		// the last account used.
		list.performItemClick(null, 1, 1);
		dialog(AutoLoginDialog.class);
		assertEquals(1001, delayedAnswer());
		assertEquals("bob", am.getCurrentLoginAccount().getUsername());
	}

	@Test
	public void fastLoginRegistersTheSimAtTheUserCentreAndLogsIn() throws Exception {
		OppoDoubleSimHelper.setSims("460001234567890", null);
		AccountAgent.NUMBERS.put("460001234567890", "13800000001");
		// The SIM's subscriber id maps to 13800000001 at the user centre. The server account for
		// that phone is created with a null password and one role.
		server.register("13800000001", null).roles.add("9_0_Rogue"); // the game account of that phone
		startLogin();
		view(dialog(FastLoginDia.class), "nmgc_login_now").performClick();
		OnKeyRegSetPswDia set = dialog(OnKeyRegSetPswDia.class);
		assertTrue(this.<TextView>view(set, "text_reg_success_account").getText().toString().contains("13800000001"));
		view(set, "register_clause").performClick();
		// Several dialogs can be shown at once. The reduce keeps the last RegWarningClauseDia that
		// was shown.
		Dialog clause = ShadowDialog.getShownDialogs().stream().filter(RegWarningClauseDia.class::isInstance).reduce((x, y) -> y).get();
		assertTrue(clause.isShowing()); // under its loading dialog
		clause.dismiss();
		this.<InputView>view(set, "register_password_input_view").setText("secret12");
		this.<CheckBox>view(set, "register_attention_matter_agree").setChecked(true);
		view(set, "submit_psw").performClick();
		assertEquals(1001, delayedAnswer());
		assertEquals("13800000001", GCInternal.getInstance().getAccountManager().getCurrentLoginAccount().getUsername());
		// The user centre reports a login and now holds an entry for the phone number, so the SIM
		// was registered there too.
		assertTrue(AccountAgent.isLogin(game, "") && AccountAgent.ACCOUNTS.get("13800000001") != null);
	}

	@Test
	public void otherAccountWithoutOneAtTheUserCentreFailsTheLogin() throws Exception {
		startLogin();
		view(dialog(FastLoginDia.class), "nmgc_login_with_other_account").performClick();
		// The "other account" button answers -30001004 when the user centre has no account set.
		assertEquals(-30001004, delayedAnswer());
	}

	@Test
	public void newRoleIsCreatedChosenAndReported() throws Exception {
		GCInternal.getInstance().doGetCurrRoleInfo(cb, game);
		// Before any login, role info answers -7000.
		assertEquals(-7000, answer());
		server.register("carol", "pwd123").roles.add("11_0_Archer");
		AccountAgent.setAccount("carol", "carol");
		startLogin();
		view(dialog(AutoLoginDialog.class), "switch_btn").performClick();
		ShowSwitchRoleDialog roles = dialog(ShowSwitchRoleDialog.class);
		view(roles, "nmgc_what_is_role").performClick();
		WhatIsGameID what = dialog(WhatIsGameID.class);
		view(what, "nmgc_back").performClick();
		assertFalse(what.isShowing());
		view(roles, "nmgc_add_new_role").performClick();
		NewRoleDialog add = dialog(NewRoleDialog.class);
		this.<EditText>view(add, "nmgc_new_role").setText("Wizard");
		view(add, "nmgc_sure").performClick();
		waitFor(() -> !add.isShowing());
		// Creating a role closes NewRoleDialog and selects the new name in the role spinner.
		assertEquals("Wizard", this.<Spinner>view(roles, "nmgc_role_spinner").getSelectedItem());
		view(roles, "nmgc_start_game").performClick();
		assertEquals(1001, delayedAnswer());
		GCInternal.getInstance().doGetCurrRoleInfo(cb, game);
		String created = server.account("carol").roles.get(1);
		assertEquals(1001, answer());
		// The new role is the account's second entry. Its id plus "_Wizard" is the answer; for
		// example "15_0_Wizard" gives "15_Wizard".
		assertEquals(created.substring(0, created.indexOf('_')) + "_Wizard", content);
	}

	@Test
	public void visitorUpgradeDialogsMakeNamedAccounts() throws Exception {
		AccountManager am = GCInternal.getInstance().getAccountManager();
		new VisitorUpgradeHintDia(game, 0).show();
		view(dialog(VisitorUpgradeHintDia.class), "want_upgrade").performClick();
		TrueVisitorUpgradeDiaLocal local = dialog(TrueVisitorUpgradeDiaLocal.class);
		this.<EditText>view(local, "nmgc_username").setText("hero01");
		this.<EditText>view(local, "nmgc_psw").setText("secret12");
		view(local, "nmgc_upgrade").performClick();
		// The local upgrade logs in as the new name and clears the server's visitor flag for
		// hero01.
		waitFor(() -> am.isLogin() && "hero01".equals(am.getCurrentLoginAccount().getUsername()));
		assertFalse(server.account("hero01").visitor);

		new visitorUpgradeThirdDia(game, 0, new Handler(Looper.getMainLooper())).show();
		view(dialog(visitorUpgradeThirdDia.class), "nmgc_not_to_upgrade").performClick();
		view(dialog(VisitorUpgradeDiaThirdConfirm.class), "nmgc_upgrade_visitor").performClick();
		VisitorLocalUpgradeDia chain = dialog(VisitorLocalUpgradeDia.class);
		this.<EditText>view(chain, "nmgc_username").setText("hero02");
		this.<EditText>view(chain, "nmgc_psw").setText("secret12");
		view(chain, "nmgc_upgrade").performClick();
		assertTrue(this.<TextView>view(dialog(VisitorUpgradeSuccessDia.class), "nmgc_upgrade_dia_content").getText().toString().contains("hero02"));
		assertFalse(server.account("hero02").visitor);

		// the second dialog upgrades through the user centre's login
		AccountAgent.setAccount("hero03", "hero03");
		List<Object> answers = new ArrayList<Object>();
		// The handler collects each message's obj. Idling the main looper after the click delivers
		// them before the assertion reads the first one.
		new VisitorUpgradeDiaSecond(game, 0, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.obj);
			}
		}).show();
		view(dialog(VisitorUpgradeDiaSecond.class), "nmgc_go_upgrade_visitor").performClick();
		ShadowLooper.idleMainLooper();
		// setAccount above used hero03 for both of its values, and the entity's auth token carries
		// it. The upgrade also sets OppoLogoActivity's upgradeVisitorClickedOnUCLogin flag.
		assertEquals("hero03", ((UserEntity) answers.get(0)).getAuthToken());
		assertTrue(OppoLogoActivity.upgradeVisitorClickedOnUCLogin);
	}

	@Test
	public void kebiPayGoesThroughThePlatformPayApp() throws Exception {
		loginG3("dave", "12_0_Thief");
		GCInternal.getInstance().doKebiPay(cb, new PayInfo("g-1", "a", 600, "Sword", "A sword", "http://cb"), game);
		// Before PaySettings.paid is set true, the pay answers -4001 and the order stays unpaid.
		// Afterwards the onPaid hook marks the order paid, and the answer is 1001.
		assertEquals(-4001, delayedAnswer());
		assertEquals("unpaid", server.orderState(server.lastOrder()));

		PaySettings.paid = true;
		PaySettings.onPaid = (order, amount, token) -> server.markPaid(order);
		GCInternal.getInstance().doKebiPay(cb, new PayInfo("g-2", "a", 600, "Sword", "A sword", "http://cb"), game);
		assertEquals(1001, delayedAnswer());
		assertEquals("paid", server.orderState(server.lastOrder()));
	}

	@Test
	public void userInfoForTheGameServerUsesTheRoleToken() throws Exception {
		AccountManager am = loginG3("erin", "13_0_Bard");
		GCInternal.getInstance().doNewGetUesrInfo(cb, game, true);
		delayedAnswer();
		assertEquals("erin", new JSONObject(content).getJSONObject("BriefUser").getString("userName"));
		// The token for the game server is the token key plus "_13", the id taken from the role
		// "13_0_Bard".
		assertEquals(am.getCurrentLoginAccount().getTokenKey() + "_13",
				new JSONObject(GCInternal.getInstance().getAccessToken4CP()).getString("oauth_token"));
	}
}
