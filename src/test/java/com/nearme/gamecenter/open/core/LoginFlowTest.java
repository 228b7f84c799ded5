/*
 * Drives GCInternal's login entry points (new login, re-login, user info, role info and Kebi pay)
 * under Robolectric, clicks through the screens and dialogs they open, and asserts the code that
 * answer() or delayedAnswer() returns and what the account server holds afterwards. Tests seed the
 * server with server.register, or with save, which also makes an account the current remembered
 * login so that later calls find one. Each screen is fetched with next and each dialog with
 * dialog. Asynchronous steps are awaited by idling the main looper or with waitFor before anything
 * is read.
 */
package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.SdkTestSupport;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.core.dialog.NewAdDialog;
import com.nearme.gamecenter.open.core.framework.AccountManager.AccountInfo;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.model.Configuration;
import com.nearme.gamecenter.open.core.view.AutoLoginDialog;
import com.nearme.gamecenter.open.core.view.InputBar;
import com.nearme.gamecenter.open.core.view.MyAlertDialog;
import com.nearme.gamecenter.open.core.view.SwitchAccountDialog;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.pay.PaySettings;
import com.nearme.standin.AccountServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** Logging in through GCInternal, from the game's call to the screens and back. */
public class LoginFlowTest extends SdkTestSupport {

	/** A registered account, saved with its password remembered, as the login screen leaves it. */
	private AccountInfo save(String name, String pwd) throws Exception {
		// The account is registered first so the xauth call on the next line gets a token for
		// these credentials. The token's key and secret are then copied onto the AccountInfo, so
		// the saved account carries exactly the key that refusedTokenOpensLoginWithHint later
		// expires.
		server.register(name, pwd);
		AccessToken at = new AccessToken(AccountAgent.getInstance().getXauthAccessToken(app, name, pwd));
		AccountInfo info = new AccountInfo(AccountAgent.getInstance().getGCUserInfo(app, at));
		info.setTokenKey(at.getToken());
		info.setTokenSecret(at.getSecret());
		info.setNeedRemPwd(true);
		// Makes the account the current login with its password remembered. userInfoNeedsLogin
		// relies on this: the same call answers -1002 before save and 1001 after it.
		GCInternal.getInstance().getAccountManager().setCurrentLoginAccount(info, true);
		return info;
	}

	/**
	 * Both bars are filled before the click. With an empty password the screen toasts
	 * nmgc_lg_empty_hint, and a wrong one brings the server's own message, as
	 * loginScreenChecksFieldsAndPassword shows.
	 */
	private void login(Activity a, String name, String pwd) {
		type(a, R.id.account_input_area, name);
		type(a, R.id.password_input_area, pwd);
		a.findViewById(R.id.account_login).performClick();
	}

	@Test
	public void visitorIsAskedToCompleteOnceADay() throws Exception {
		// The first newLogin, with nothing saved, leaves exactly one account on the server, and
		// that account is flagged as a visitor.
		newLogin();
		assertEquals(1001, answer());
		assertEquals(1, GCInternal.getInstance().doGetAccountCount());
		assertTrue(server.accounts.get(0).visitor);
		// Backdates the daily marker by 86400000 ms, exactly 24 hours, so the next login shows the
		// improvement prompt. Cancelling the prompt still answers 1001.
		app.getSharedPreferences("com.nearme.gamecenter.open", Context.MODE_PRIVATE).edit()
				.putLong("pre.need_show_bind_daily", System.currentTimeMillis() - 86400000L).commit();
		GCInternal.getInstance().doNewLogin(cb, game);
		next(LogoActivity.class);
		// Advances four seconds of queued main-looper work, so the prompt is looked up only after
		// the logo screen has run its scheduled steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Dialog d = dialog(MyAlertDialog.class);
		assertEquals(app.getString(R.string.improvement_notify_content), ((TextView) d.findViewById(R.id.nmgc_dialog_content)).getText().toString());
		d.findViewById(R.id.nmgc_dialog_btn_cancel).performClick();
		assertEquals(1001, answer());
	}

	@Test
	public void savedAccountLogsInWhenLeftAlone() throws Exception {
		save("alice", "pw1");
		newLogin();
		// With one remembered account, newLogin shows AutoLoginDialog naming it. Idling three
		// seconds without any click lets it finish the login by itself.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof AutoLoginDialog && d.isShowing());
		assertEquals("alice", ((TextView) d.findViewById(R.id.dialog_auto_login_user)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1001, answer());
		GCInternal.getInstance().doGetCurrRoleInfo(cb, game);
		assertEquals(1001, answer());
		assertEquals(role(server.account("alice")), content);
	}

	@Test
	public void switchPicksAnotherSavedAccount() throws Exception {
		save("alice", "pw1");
		save("bob", "pw2");
		newLogin();
		// Position 1 in the switch list holds alice, the account saved before bob. The assertion
		// shows that the click both answers 1001 and makes alice the current account.
		ShadowDialog.getLatestDialog().findViewById(R.id.switch_btn).performClick();
		shadowOf((ListView) dialog(SwitchAccountDialog.class).findViewById(R.id.dialog_switch_account_list_view)).performItemClick(1);
		assertEquals(1001, answer());
		assertEquals("alice", GCInternal.getInstance().getAccountManager().getCurrentLoginAccount().getUsername());
	}

	@Test
	public void loginScreenChecksFieldsAndPassword() throws Exception {
		server.register("alice", "pw1");
		GCInternal.getInstance().doReLogin(cb, game);
		LoginActivity login = next(LoginActivity.class);
		login(login, "alice", "");
		assertEquals(login.getString(R.string.nmgc_lg_empty_hint), ShadowToast.getTextOfLatestToast());
		// A wrong password is checked by the server off the click. The test therefore waits for a
		// second toast before reading the server's text, and the screen stays open for another
		// try.
		login(login, "alice", "bad");
		waitFor(() -> ShadowToast.shownToastCount() >= 2);
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		login(login, "alice", "pw1");
		assertEquals(1001, answer());
		assertEquals(1, GCInternal.getInstance().doGetAccountCount());
		// The register link on the login screen starts PhoneRegActivity, which started() reports
		// as the last launched intent.
		login.findViewById(R.id.regist_new_account).performClick();
		assertEquals(PhoneRegActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void forgotPasswordPageOpensWhileLoggedOut() throws Exception {
		GCInternal.getInstance().doReLogin(cb, game);
		LoginActivity login = next(LoginActivity.class);
		login.findViewById(R.id.forget_password).performClick();
		WebViewBarActivity page = next(WebViewBarActivity.class);
		// The forgot-password page loads findpwd_choice from the server's base URL with a param
		// query. Going back finishes only that page, not the login screen under it.
		assertTrue(shadowOf(page.mWebView).getLastLoadedUrl().startsWith(server.url() + "gcwebsite/findpwd_choice?param="));
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertFalse(login.isFinishing());
	}

	@Test
	public void reLoginBackIsCancelOtherOpensLogin() throws Exception {
		save("alice", "pw1");
		GCInternal.getInstance().doReLogin(cb, game);
		// Backing out of the switch dialog answers -1008. A second doReLogin shows the dialog
		// again, and its "other" button opens the login screen.
		dialog(SwitchAccountDialog.class).onBackPressed();
		assertEquals(-1008, answer());
		GCInternal.getInstance().doReLogin(cb, game);
		dialog(SwitchAccountDialog.class).findViewById(R.id.dialog_switch_user_other_btn).performClick();
		next(LoginActivity.class);
	}

	@Test
	public void refusedTokenOpensLoginWithHint() throws Exception {
		// Once its token has expired on the server, the saved account picked from the list falls
		// through to LoginActivity. That screen shows the thirty-days hint and has alice
		// prefilled.
		server.expire(save("alice", "pw1").getTokenKey());
		GCInternal.getInstance().doReLogin(cb, game);
		shadowOf((ListView) dialog(SwitchAccountDialog.class).findViewById(R.id.dialog_switch_account_list_view)).performItemClick(0);
		LoginActivity login = next(LoginActivity.class);
		TextView hint = (TextView) login.findViewById(R.id.account_pwd_has_changed_hint);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(login.getString(R.string.nmgc_thirty_days_not_login), hint.getText().toString());
		assertEquals("alice", ((InputBar) login.findViewById(R.id.account_input_area)).getInputText().toString());
	}

	@Test
	public void userInfoNeedsLogin() throws Exception {
		GCInternal.getInstance().doNewGetUesrInfo(cb, game);
		assertEquals(-1002, answer());
		save("alice", "pw1");
		GCInternal.getInstance().doNewGetUesrInfo(cb, game);
		assertEquals(1001, answer());
		assertEquals("alice", new JSONObject(content).getJSONObject("BriefUser").getString("userName"));
	}

	@Test
	public void loginShowsWelcomeAndOpensTheDailyNotice() throws Exception {
		server.register("alice", "pw1");
		server.notice = server.url() + "notice";
		GCInternal.getInstance().doReLogin(cb, game);
		login(next(LoginActivity.class), "alice", "pw1");
		assertEquals(1001, answer());
		View welcome = null;
		// Scans every view the window manager holds. The loop keeps the last view that contains
		// the welcome title, and that title must include the account name.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			welcome = v.findViewById(R.id.main_tab_welcome_title) != null ? v : welcome;
		}
		assertTrue(((TextView) welcome.findViewById(R.id.main_tab_welcome_title)).getText().toString().contains("alice"));
		// Waits until the login has written open.daily_notice before looking for the notice
		// dialog.
		waitFor(() -> app.getSharedPreferences("com.nearme.gamecenter.open", Context.MODE_PRIVATE).getString("open.daily_notice", null) != null);
		// The param joins four values with semicolons: token, device model, key1 and the SDK
		// version code. For example, token "tk" gives "tk;MODEL;key1;CODE".
		String param = new AccessToken(GCInternal.getInstance().getAccessToken()).getToken() + ";" + Build.MODEL + ";key1;"
				+ Configuration.SDK_VERSION_CODE;
		String url = shadowOf((WebView) dialog(NewAdDialog.class).findViewById(id("nmgc_ad_webview"))).getLastLoadedUrl();
		assertTrue(url.startsWith(server.notice + "?param=" + param + "&Ext-System=") && url.contains("&imei="));
	}

	/** "roleId_roleName" of the account's only game role on the server. */
	private String role(AccountServer.Account a) {
		// The split limit of 3 keeps any further underscores inside r[2]. For "7_0_Knight", r is
		// [7, 0, Knight] and the result is "7_Knight"; the middle field is dropped.
		String[] r = a.roles.get(0).split("_", 3);
		return r[0] + "_" + r[2];
	}

	@Test
	public void roleCallsAnswerForTheAccountThatLoggedIn() throws Exception {
		GCInternal gc = GCInternal.getInstance();
		newLogin();
		assertEquals(1001, answer());
		AccountServer.Account visitor = server.accounts.get(0);
		gc.doGetCurrRoleInfo(cb, game);
		assertEquals(1001, answer());
		assertEquals(role(visitor), content);
		String token = gc.getAccountManager().getCurrentLoginAccount().getTokenKey();
		// The game's oauth_token is the token key, an underscore and the role id. Key "k1" with
		// content "7_Knight" gives "k1_7".
		assertEquals(token + "_" + content.split("_")[0], new JSONObject(gc.getAccessToken4CP()).getString("oauth_token"));
		gc.doNewGetUesrInfo(cb, game, true);
		assertEquals(1001, delayedAnswer());
		assertEquals(visitor.name, new JSONObject(content).getJSONObject("BriefUser").getString("userName"));

		AccountServer.Account bob = server.register("bob", "pw2");
		gc.doReLogin(cb, game);
		// After the visitor, logging in as bob through the "other" button switches the role answer
		// to bob's role.
		dialog(SwitchAccountDialog.class).findViewById(R.id.dialog_switch_user_other_btn).performClick();
		login(next(LoginActivity.class), "bob", "pw2");
		assertEquals(1001, answer());
		gc.doGetCurrRoleInfo(cb, game);
		assertEquals(1001, answer());
		assertEquals(role(bob), content);
	}

	@Test
	public void kebiPayIsMadeForTheRoleOfTheLogin() throws Exception {
		newLogin();
		assertEquals(1001, answer());
		String roleId = server.accounts.get(0).roles.get(0).split("_")[0];
		GCInternal.getInstance().doKebiPay(cb, new PayInfo("g-1", "a", 600, "Sword", "A sword", "http://cb"), game);
		// Before PaySettings.paid is set true, the pay answers -4001 and the server's last order
		// stays unpaid.
		assertEquals(-4001, delayedAnswer());
		assertEquals("unpaid", server.orderState(server.lastOrder()));
		PaySettings.paid = true;
		// The hook marks the order paid on the server. The test then expects 1001, a paid order,
		// and server.lastRole equal to the logged-in visitor's role id.
		PaySettings.onPaid = (order, amount, t) -> server.markPaid(order);
		GCInternal.getInstance().doKebiPay(cb, new PayInfo("g-2", "a", 600, "Sword", "A sword", "http://cb"), game);
		assertEquals(1001, delayedAnswer());
		assertEquals("paid", server.orderState(server.lastOrder()));
		assertEquals(roleId, server.lastRole);
	}

	@Test
	public void accountLoginFromRegistrationScreen() throws Exception {
		server.register("alice", "pw1");
		// With registerFirst set, newLogin opens RegistActivity. Its account bar leads to
		// AccountLoginActivity, where a registered account can still log in.
		server.registerFirst = true;
		newLogin();
		next(RegistActivity.class).findViewById(R.id.login_keke_account_bar).performClick();
		login(next(AccountLoginActivity.class), "alice", "pw1");
		assertEquals(1001, answer());
	}

	@Test
	public void aNoticeOfAnotherSiteGetsNoBridge() throws Exception {
		server.register("alice", "pw1");
		// The notice points at a host other than server.url(). The notice dialog still opens, but
		// its WebView has no "android" JavaScript interface.
		server.notice = "https://other.example/notice";
		GCInternal.getInstance().doReLogin(cb, game);
		login(next(LoginActivity.class), "alice", "pw1");
		assertEquals(1001, answer());
		assertNull(shadowOf((WebView) dialog(NewAdDialog.class).findViewById(id("nmgc_ad_webview"))).getJavascriptInterface("android"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void kebiPayUnderACommaDecimalLocale() throws Exception {
		newLogin();
		assertEquals(1001, answer());
		GCInternal.getInstance().doKebiPay(cb, new PayInfo("g-1", "a", 650, "Sword", "A sword", "http://cb"), game);
		assertEquals(-4001, delayedAnswer());
	}
}
