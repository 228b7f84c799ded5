/*
 * Drives the game's public GameCenterSDK calls against AccountServer. It covers login by saved
 * token, password dialog, new visitor and installed game centre, then re-login, user info,
 * balance, orders, payment, sharing and a refused token. Each test checks the code cb gets, which
 * is negative for onFailure, and the server's or SDK's state afterwards.
 */
package com.nearme.gamecenter.open.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.nearme.gamecenter.aidl.HallService;
import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.SdkTestSupport;
import com.nearme.gamecenter.open.core.RegisterActivity;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.model.NativePrefs;
import com.nearme.gamecenter.open.core.view.LoginDialog;
import com.nearme.gamecenter.open.core.view.OneKeyCompleteDialog;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.UserInfo;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.util.Constants;
import com.nearme.standin.AccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The game's own calls on GameCenterSDK, from init, against the stand-in server. */
public class GameCenterSDKTest extends SdkTestSupport {

	/** A phone with a memory card and no IMEI. */
	@Before
	public void noImeiAndSdCard() {
		// JUnit runs the base class's @Before first, so this clears the IMEI it set, after the SDK
		// was already inited.
		imei(null);
		// A mounted card lets the SDK write its saved token; deleting that file means no login
		// from an earlier test is found.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		saved().delete();
	}

	@After
	public void noGameCentreLogin() {
		// HallService's login is static, so it is cleared to keep it out of later tests.
		HallService.setLogin(null);
	}

	/** Where the SDK keeps the login token between starts of the game. */
	private static File saved() {
		return new File(NativePrefs.SD_PATH, "open.sd_token");
	}

	private static GameCenterSDK sdk() {
		return GameCenterSDK.getInstance();
	}

	/**
	 * Fills the login dialog's account and password and presses OK; the answer reaches cb later.
	 */
	private void passwordLogin(Dialog d, String name, String pwd) {
		((TextView) d.findViewById(R.id.nmgc_login_account)).setText(name);
		((TextView) d.findViewById(R.id.nmgc_login_password)).setText(pwd);
		d.findViewById(R.id.nmgc_login_ok).performClick();
	}

	@Test
	public void initStoresKeysStartsFrameworkAndFetchesSystemId() throws Exception {
		assertEquals("key1", Constants.APP_KEY);
		assertEquals("secret1", Constants.APP_SECRET);
		GCInternal.getInstance();
		// The system id arrives from a worker thread; -1 is the default for a missing key, so the
		// wait ends once any id is stored, which must be the server's.
		waitFor(() -> app.getSharedPreferences("com.nearme.gamecenter.open", Context.MODE_PRIVATE).getInt("open.appcode", -1) >= 0);
		assertEquals(server.sysId, app.getSharedPreferences("com.nearme.gamecenter.open", Context.MODE_PRIVATE).getInt("open.appcode", -1));
	}

	@Test
	public void savedTokenLogsInWithoutDialog() throws Exception {
		String token = logInG1("alice");
		// Resets the SDK's static state as a new process would, so only the saved token can log
		// in.
		startGame();
		sdk().doLogin(cb);
		assertEquals(1001, answer());
		assertEquals(token, sdk().getAccessToken().getToken());
		assertFalse(ShadowDialog.getLatestDialog() instanceof LoginDialog);
	}

	@Test
	public void noImeiAsksForPasswordBackCancels() throws Exception {
		server.register("alice", "pw1");
		sdk().doLogin(cb);
		// With no IMEI and nothing saved, login asks for a password.
		passwordLogin(dialog(LoginDialog.class), "alice", "pw1");
		assertEquals(1001, answer());
		assertEquals("alice", new JSONObject(AccountAgent.getInstance().getGCUserInfo(game, sdk().getAccessToken())).getJSONObject("BriefUser").getString("userName"));
		// With the saved token deleted and the game restarted, the second doLogin shows the dialog
		// again; backing out answers onFailure with 1008.
		saved().delete();
		startGame();
		sdk().doLogin(cb);
		dialog(LoginDialog.class).onBackPressed();
		assertEquals(-1008, answer());
	}

	@Test
	public void newPlayerRegistersAsVisitorWithNickname() throws Exception {
		// Puts back the IMEI that @Before cleared; with an IMEI and nothing saved, login offers a
		// one-key visitor account.
		imei("860000000000001");
		sdk().doLogin(cb);
		Dialog d = dialog(OneKeyCompleteDialog.class);
		EditText name = (EditText) d.findViewById(R.id.nmgc_onekey_complete_input);
		name.setText("");
		d.findViewById(R.id.nmgc_onekey_complete_ok).performClick();
		// An empty nickname shows a toast and keeps the dialog open without answering cb.
		assertEquals(app.getString(R.string.nmgc_onekey_complete_nickname_not_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		name.setText("Hero");
		d.findViewById(R.id.nmgc_onekey_complete_ok).performClick();
		assertEquals(1001, answer());
		AccountServer.Account a = server.accounts.get(0);
		assertTrue(a.visitor);
		assertEquals("Hero", a.nickname);
	}

	@Test
	public void gameCentreLoginIsUsed() throws Exception {
		// Installs a game centre package and binds its HallService component to a HallService
		// binder, so doLogin can take the login that HallService holds.
		PackageInfo hall = new PackageInfo();
		hall.packageName = "com.nearme.gamecenter";
		hall.versionName = "2.0";
		hall.versionCode = 200;
		shadowOf(app.getPackageManager()).installPackage(hall);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(hall.packageName, HallService.class.getName()), new HallService().onBind(null));
		server.register("bob", "pw2");
		String login = AccountAgent.getInstance().getXauthAccessToken(game, "bob", "pw2");
		HallService.setLogin(login);
		sdk().doLogin(cb);
		assertEquals(1001, answer());
		assertEquals(new AccessToken(login).getToken(), sdk().getAccessToken().getToken());
	}

	@Test
	public void reLoginSwitchesAccountAndOffersRegistration() throws Exception {
		logInG1("alice");
		server.register("bob", "pw2");
		sdk().doReLogin(cb);
		Dialog d = dialog(LoginDialog.class);
		// The register button starts RegisterActivity while the dialog stays usable for bob's
		// login.
		d.findViewById(R.id.nmgc_login_register).performClick();
		assertEquals(RegisterActivity.class.getName(), started().getComponent().getClassName());
		passwordLogin(d, "bob", "pw2");
		assertEquals(1001, answer());
		sdk().doGetUserInfo(cb);
		// The code of this answer is not checked; its content must name bob.
		answer();
		assertEquals("bob", new JSONObject(content).getJSONObject("BriefUser").getString("userName"));
	}

	@Test
	public void userInfoNeedsLoginAndShowsChanges() throws Exception {
		sdk().doGetUserInfo(cb);
		// Without a login, user info fails with 1002.
		assertEquals(-1002, answer());
		logInG1("alice");
		sdk().doModifyUserInfo(cb, new UserInfo("Hero", false, null));
		assertEquals(1001, answer());
		sdk().doGetUserInfo(cb);
		assertEquals(1001, answer());
		JSONObject user = new JSONObject(content).getJSONObject("BriefUser");
		assertEquals("alice", user.getString("userName"));
		assertEquals("Hero", user.getString("name"));
		assertFalse(user.getBoolean("sex"));
	}

	@Test
	public void balanceOrderAndPayment() throws Exception {
		logInG1("alice");
		server.credit("alice", 1000);
		sdk().doCheckBalance(cb);
		assertEquals(1001, answer());
		assertEquals("1000", new JSONObject(content).getString("gameBalance"));
		sdk().createOrder(cb, new ProductInfo(3, "", "P0", "sword", "sword", 2, 1));
		assertEquals(1001, answer());
		assertEquals(server.lastOrder(), new JSONObject(content).getString("order"));
		sdk().doPayment(cb, new ProductInfo(300, "", "P1", "sword", "sword", 1, 1));
		assertEquals(1001, answer());
		// Paying for the product of 300 takes it from the 1000 credited, leaving 700.
		assertEquals(700, server.account("alice").kebi);
	}

	@Test
	public void shareNeedsParams() throws Exception {
		logInG1("alice");
		sdk().doShareInfo(cb, new String[] { "score=10" }, "7");
		assertEquals(1001, answer());
		sdk().doShareInfo(cb, new String[0], "7");
		// An empty params array fails with 1006.
		assertEquals(-1006, answer());
	}

	@Test
	public void refusedTokenAsksGameToLogInAgain() throws Exception {
		server.expire(logInG1("alice"));
		// The token file exists before the refused call, so its removal afterwards comes from the
		// refusal.
		assertTrue(saved().exists());
		sdk().doCheckBalance(cb);
		// A refused token answers onFailure with 1005, calls onForceReLogin, clears the access
		// token and deletes the saved file.
		assertEquals(-1005, answer());
		assertTrue(forcedReLogin);
		assertNull(sdk().getAccessToken());
		assertFalse(saved().exists());
	}
}
