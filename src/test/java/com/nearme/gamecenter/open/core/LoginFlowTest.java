package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.framework.AccountManager.AccountInfo;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.view.AutoLoginDialog;
import com.nearme.gamecenter.open.core.view.InputBar;
import com.nearme.gamecenter.open.core.view.MyAlertDialog;
import com.nearme.gamecenter.open.core.view.SwitchAccountDialog;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.standin.AccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;

/** Issue 5: logging in through GCInternal, from the game's call to the screens and back. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
	private AccountServer server;
	private Application app;
	private Activity game;
	private final Result cb = new Result();

	static class Result implements ApiCallback {
		String msg;
		int code;

		public void onSuccess(String msg, int code) {
			this.msg = msg;
			this.code = code;
		}

		public void onFailure(String msg, int code) {
			this.msg = msg;
			this.code = code;
		}
	}

	@Before
	public void startGame() throws Exception {
		server = AccountServer.start();
		URLProvider.LOCAL_SERVER = server.url();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		for (Class<?> c : new Class<?>[] { GCInternal.class, GameCenterSDK.class }) {
			Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		game = Robolectric.buildActivity(Activity.class).setup().get();
		GameCenterSDK.init(new GameCenterSettings("key1", "secret1") {
			public void onForceReLogin() {
			}
		}, game);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the callback has a code (worker threads answer meanwhile). */
	private void waitForCallback() throws InterruptedException {
		for (int i = 0; i < 1000 && cb.code == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private void waitFor(Class<?> dialog) throws InterruptedException {
		for (int i = 0; i < 1000 && !(dialog.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private Intent started() throws InterruptedException {
		Intent it = null;
		for (int i = 0; i < 1000 && it == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			it = shadowOf(app).getNextStartedActivity();
			Thread.sleep(10);
		}
		return it;
	}

	private <T extends Activity> T next(Class<T> screen) throws InterruptedException {
		Intent it = started();
		assertEquals(screen.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(screen, it).setup().get();
	}

	/** A registered account, saved with its password remembered, as the login screen leaves it. */
	private AccountInfo save(String name, String pwd) throws Exception {
		server.register(name, pwd);
		AccessToken at = new AccessToken(AccountAgent.getInstance().getXauthAccessToken(app, name, pwd));
		AccountInfo info = new AccountInfo(AccountAgent.getInstance().getGCUserInfo(app, at));
		info.setTokenKey(at.getToken());
		info.setTokenSecret(at.getSecret());
		info.setNeedRemPwd(true);
		GCInternal.getInstance().getAccountManager().setCurrentLoginAccount(info, true);
		return info;
	}

	private void login(Activity a, String name, String pwd) {
		((InputBar) a.findViewById(R.id.account_input_area)).mInputArea.setText(name);
		((InputBar) a.findViewById(R.id.password_input_area)).mInputArea.setText(pwd);
		a.findViewById(R.id.account_login).performClick();
	}

	@Test
	public void freshInstallLogsInAsSavedVisitor() throws Exception {
		GCInternal.getInstance().doNewLogin(cb, game);
		next(LogoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitForCallback();
		assertEquals(1001, cb.code);
		assertEquals(1, GCInternal.getInstance().doGetAccountCount());
		assertTrue(server.accounts.get(0).visitor);
	}

	@Test
	public void visitorIsAskedToCompleteOnceADay() throws Exception {
		GCInternal.getInstance().doNewLogin(cb, game);
		next(LogoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitForCallback();
		app.getSharedPreferences("com.nearme.gamecenter.open", Context.MODE_PRIVATE).edit()
				.putLong("pre.need_show_bind_daily", System.currentTimeMillis() - 86400000L).commit();
		cb.code = 0;
		GCInternal.getInstance().doNewLogin(cb, game);
		next(LogoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		waitFor(MyAlertDialog.class);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.improvement_notify_content), ((TextView) d.findViewById(R.id.nmgc_dialog_content)).getText().toString());
		d.findViewById(R.id.nmgc_dialog_btn_cancel).performClick();
		waitForCallback();
		assertEquals(1001, cb.code);
	}

	@Test
	public void savedAccountLogsInWhenLeftAlone() throws Exception {
		save("alice", "pw1");
		GCInternal.getInstance().doNewLogin(cb, game);
		next(LogoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof AutoLoginDialog && d.isShowing());
		assertEquals("alice", ((TextView) d.findViewById(R.id.dialog_auto_login_user)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitForCallback();
		assertEquals(1001, cb.code);
	}

	@Test
	public void switchPicksAnotherSavedAccount() throws Exception {
		save("alice", "pw1");
		save("bob", "pw2");
		GCInternal.getInstance().doNewLogin(cb, game);
		next(LogoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.switch_btn).performClick();
		waitFor(SwitchAccountDialog.class);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_switch_account_list_view);
		shadowOf(list).performItemClick(1);
		waitForCallback();
		assertEquals(1001, cb.code);
		assertEquals("alice", GCInternal.getInstance().getAccountManager().getCurrentLoginAccount().getUsername());
	}

	@Test
	public void loginScreenChecksFieldsAndPassword() throws Exception {
		server.register("alice", "pw1");
		GCInternal.getInstance().doReLogin(cb, game);
		LoginActivity login = next(LoginActivity.class);
		login(login, "alice", "");
		assertEquals(login.getString(R.string.nmgc_lg_empty_hint), ShadowToast.getTextOfLatestToast());
		login(login, "alice", "bad");
		for (int i = 0; i < 1000 && ShadowToast.shownToastCount() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		login(login, "alice", "pw1");
		waitForCallback();
		assertEquals(1001, cb.code);
		assertEquals(1, GCInternal.getInstance().doGetAccountCount());
		login.findViewById(R.id.regist_new_account).performClick();
		assertEquals(PhoneRegActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void reLoginBackIsCancelOtherOpensLogin() throws Exception {
		save("alice", "pw1");
		GCInternal.getInstance().doReLogin(cb, game);
		waitFor(SwitchAccountDialog.class);
		ShadowDialog.getLatestDialog().onBackPressed();
		waitForCallback();
		assertEquals(1008, cb.code);
		GCInternal.getInstance().doReLogin(cb, game);
		waitFor(SwitchAccountDialog.class);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_switch_user_other_btn).performClick();
		next(LoginActivity.class);
	}

	@Test
	public void refusedTokenOpensLoginWithHint() throws Exception {
		server.expire(save("alice", "pw1").getTokenKey());
		GCInternal.getInstance().doReLogin(cb, game);
		waitFor(SwitchAccountDialog.class);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_switch_account_list_view)).performItemClick(0);
		LoginActivity login = next(LoginActivity.class);
		TextView hint = (TextView) login.findViewById(R.id.account_pwd_has_changed_hint);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(login.getString(R.string.nmgc_thirty_days_not_login), hint.getText().toString());
		assertEquals("alice", ((InputBar) login.findViewById(R.id.account_input_area)).getInputText().toString());
	}

	@Test
	public void userInfoNeedsLogin() throws Exception {
		GCInternal.getInstance().doNewGetUesrInfo(cb, game);
		waitForCallback();
		assertEquals(1002, cb.code);
		save("alice", "pw1");
		cb.code = 0;
		GCInternal.getInstance().doNewGetUesrInfo(cb, game);
		waitForCallback();
		assertEquals(1001, cb.code);
		assertEquals("alice", new JSONObject(cb.msg).getJSONObject("BriefUser").getString("userName"));
	}

	@Test
	public void loginShowsWelcomeAndChecksNotice() throws Exception {
		server.register("alice", "pw1");
		server.notice = server.url() + "notice";
		GCInternal.getInstance().doReLogin(cb, game);
		login(next(LoginActivity.class), "alice", "pw1");
		waitForCallback();
		View welcome = null;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			welcome = v.findViewById(R.id.main_tab_welcome_title) != null ? v : welcome;
		}
		assertTrue(((TextView) welcome.findViewById(R.id.main_tab_welcome_title)).getText().toString().contains("alice"));
		String day = null;
		for (int i = 0; i < 1000 && day == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			day = app.getSharedPreferences("com.nearme.gamecenter.open", Context.MODE_PRIVATE).getString("open.daily_notice", null);
			Thread.sleep(10);
		}
		assertNotNull(day);
	}

	@Test
	public void accountLoginFromRegistrationScreen() throws Exception {
		server.register("alice", "pw1");
		server.registerFirst = true;
		GCInternal.getInstance().doNewLogin(cb, game);
		next(LogoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		next(RegistActivity.class).findViewById(R.id.login_keke_account_bar).performClick();
		login(next(AccountLoginActivity.class), "alice", "pw1");
		waitForCallback();
		assertEquals(1001, cb.code);
	}
}
