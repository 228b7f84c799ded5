package com.nearme.gamecenter.open.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nearme.gamecenter.aidl.HallService;
import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.RegisterActivity;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.model.NativePrefs;
import com.nearme.gamecenter.open.core.view.LoginDialog;
import com.nearme.gamecenter.open.core.view.OneKeyCompleteDialog;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.UserInfo;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.oauth.util.Constants;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** Issue 4: the game's own calls on GameCenterSDK (G1), from init, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterSDKTest {
	private AccountServer server;
	private Application app;
	private Activity game;
	private GameCenterSDK sdk;
	private boolean forced;
	private String msg;
	private int code;
	private final ApiCallback cb = new ApiCallback() {
		public void onSuccess(String content, int c) {
			msg = content;
			code = c;
		}

		public void onFailure(String content, int c) {
			msg = content;
			code = c;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = AccountServer.start();
		URLProvider.LOCAL_SERVER = server.url();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		saved().delete();
		start();
	}

	@After
	public void tearDown() throws Exception {
		HallService.setLogin(null);
		saved().delete();
		reset();
		server.stop();
	}

	/** Clears the static state that outlives a test in this JVM (the process of a game that quits). */
	private static void reset() throws Exception {
		for (String f : new String[] { "sInstance", "hasBeenTokenTimeOut" }) {
			Field s = GameCenterSDK.class.getDeclaredField(f);
			s.setAccessible(true);
			s.set(null, f.equals("sInstance") ? null : false);
		}
		Field s = GCInternal.class.getDeclaredField("sInstance");
		s.setAccessible(true);
		s.set(null, null);
	}

	/** The game starts (again): a fresh SDK, as after the process is started. */
	private void start() throws Exception {
		reset();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		GameCenterSDK.init(new GameCenterSettings("key1", "secret1") {
			public void onForceReLogin() {
				forced = true;
			}
		}, game);
		sdk = GameCenterSDK.getInstance();
	}

	/** Where the SDK keeps the login token between starts of the game. */
	private static File saved() {
		return new File(NativePrefs.SD_PATH, "open.sd_token");
	}

	private String logIn(String name) throws Exception {
		server.register(name, "pw1");
		sdk.setLoginInfo(AccountAgent.getInstance().getXauthAccessToken(game, name, "pw1"), false);
		return sdk.getAccessToken().getToken();
	}

	/** Idles the main looper until the callback has a code (worker threads answer meanwhile). */
	private int result() throws InterruptedException {
		for (int i = 0; i < 1000 && code == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		int c = code;
		code = 0;
		return c;
	}

	private Dialog dialog(Class<?> type) throws InterruptedException {
		for (int i = 0; i < 1000 && !(type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(type.isInstance(ShadowDialog.getLatestDialog()));
		return ShadowDialog.getLatestDialog();
	}

	private void imei(String imei) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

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
		int id = -1;
		for (int i = 0; i < 500 && id < 0; i++) {
			Thread.sleep(10);
			id = app.getSharedPreferences("com.nearme.gamecenter.open", Context.MODE_PRIVATE).getInt("open.appcode", -1);
		}
		assertEquals(server.sysId, id);
	}

	@Test
	public void savedTokenLogsInWithoutDialog() throws Exception {
		String token = logIn("alice");
		start();
		sdk.doLogin(cb);
		assertEquals(1001, result());
		assertEquals(token, sdk.getAccessToken().getToken());
		assertFalse(ShadowDialog.getLatestDialog() instanceof LoginDialog);
	}

	@Test
	public void noImeiAsksForPasswordBackCancels() throws Exception {
		server.register("alice", "pw1");
		sdk.doLogin(cb);
		passwordLogin(dialog(LoginDialog.class), "alice", "pw1");
		assertEquals(1001, result());
		assertEquals("alice", new JSONObject(AccountAgent.getInstance().getGCUserInfo(game, sdk.getAccessToken())).getJSONObject("BriefUser").getString("userName"));
		saved().delete();
		start();
		sdk.doLogin(cb);
		dialog(LoginDialog.class).onBackPressed();
		assertEquals(1008, result());
	}

	@Test
	public void newPlayerRegistersAsVisitorWithNickname() throws Exception {
		imei("860000000000001");
		sdk.doLogin(cb);
		Dialog d = dialog(OneKeyCompleteDialog.class);
		EditText name = (EditText) d.findViewById(R.id.nmgc_onekey_complete_input);
		name.setText("");
		d.findViewById(R.id.nmgc_onekey_complete_ok).performClick();
		assertEquals(app.getString(R.string.nmgc_onekey_complete_nickname_not_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		name.setText("Hero");
		d.findViewById(R.id.nmgc_onekey_complete_ok).performClick();
		assertEquals(1001, result());
		AccountServer.Account a = server.accounts.get(0);
		assertTrue(a.visitor);
		assertEquals("Hero", a.nickname);
	}

	@Test
	public void gameCentreLoginIsUsed() throws Exception {
		PackageInfo hall = new PackageInfo();
		hall.packageName = "com.nearme.gamecenter";
		hall.versionName = "2.0";
		hall.versionCode = 200;
		shadowOf(app.getPackageManager()).installPackage(hall);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(hall.packageName, HallService.class.getName()), new HallService().onBind(null));
		server.register("bob", "pw2");
		String login = AccountAgent.getInstance().getXauthAccessToken(game, "bob", "pw2");
		HallService.setLogin(login);
		sdk.doLogin(cb);
		assertEquals(1001, result());
		assertEquals(new AccessToken(login).getToken(), sdk.getAccessToken().getToken());
	}

	@Test
	public void reLoginSwitchesAccountAndOffersRegistration() throws Exception {
		logIn("alice");
		server.register("bob", "pw2");
		sdk.doReLogin(cb);
		Dialog d = dialog(LoginDialog.class);
		d.findViewById(R.id.nmgc_login_register).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		passwordLogin(d, "bob", "pw2");
		assertEquals(1001, result());
		sdk.doGetUserInfo(cb);
		result();
		assertEquals("bob", new JSONObject(msg).getJSONObject("BriefUser").getString("userName"));
	}

	@Test
	public void userInfoNeedsLoginAndShowsChanges() throws Exception {
		sdk.doGetUserInfo(cb);
		assertEquals(1002, result());
		logIn("alice");
		sdk.doModifyUserInfo(cb, new UserInfo("Hero", false, null));
		assertEquals(1001, result());
		sdk.doGetUserInfo(cb);
		assertEquals(1001, result());
		JSONObject user = new JSONObject(msg).getJSONObject("BriefUser");
		assertEquals("alice", user.getString("userName"));
		assertEquals("Hero", user.getString("name"));
		assertFalse(user.getBoolean("sex"));
	}

	@Test
	public void balanceOrderAndPayment() throws Exception {
		logIn("alice");
		server.credit("alice", 1000);
		sdk.doCheckBalance(cb);
		assertEquals(1001, result());
		assertEquals("1000", new JSONObject(msg).getString("gameBalance"));
		sdk.createOrder(cb, new ProductInfo(3, "", "P0", "sword", "sword", 2, 1));
		assertEquals(1001, result());
		assertEquals(server.lastOrder(), new JSONObject(msg).getString("order"));
		sdk.doPayment(cb, new ProductInfo(300, "", "P1", "sword", "sword", 1, 1));
		assertEquals(1001, result());
		assertEquals(700, server.account("alice").kebi);
	}

	@Test
	public void shareNeedsParams() throws Exception {
		logIn("alice");
		sdk.doShareInfo(cb, new String[] { "score=10" }, "7");
		assertEquals(1001, result());
		sdk.doShareInfo(cb, new String[0], "7");
		assertEquals(1006, result());
	}

	@Test
	public void refusedTokenAsksGameToLogInAgain() throws Exception {
		server.expire(logIn("alice"));
		assertTrue(saved().exists());
		sdk.doCheckBalance(cb);
		assertEquals(1005, result());
		assertTrue(forced);
		assertNull(sdk.getAccessToken());
		assertFalse(saved().exists());
	}
}
