package com.nearme.gamecenter.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.LogoActivity;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.view.InputBar;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.pay.AppInfo;
import com.nearme.pay.PaySettings;
import com.nearme.standin.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests of the SDK share: before each test a stand-in server that every URL points at, a phone
 * with an IMEI, a game that has started and a fresh SDK inited for it; the answers of the SDK to cb; waits
 * that idle the main looper while worker threads answer; the screens and dialogs the SDK opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected AccountServer server;
	protected Activity game;
	/** The token of the last logInG1 or logInG2. */
	protected String token;
	protected boolean forcedReLogin;
	/** The codes cb was answered with, in order, negated when they came by onFailure. */
	protected final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
	private final List<String> contents = new CopyOnWriteArrayList<String>();
	/** The content of the answer that answer() took last. */
	protected String content;
	/**
	 * The lists are copy-on-write, so the test thread can read them while another thread adds to
	 * them.
	 */
	protected final ApiCallback cb = new ApiCallback() {
		public void onSuccess(String c, int code) {
			contents.add(c);
			codes.add(code);
		}

		public void onFailure(String c, int code) {
			contents.add(c);
			codes.add(-code);
		}
	};

	@Before
	public void startServerAndGame() throws Exception {
		server = AccountServer.start();
		// This must come before init(), since init() copies the bases into every endpoint. The
		// static init has already run with the normal servers.
		URLProvider.LOCAL_SERVER = server.url();
		URLProvider.init();
		// The permission is granted before the IMEI is set, so the SDK may read the device id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		imei("860000000000001");
		// startGame comes last, because it inits the SDK with the URLs and IMEI set above.
		startGame();
	}

	@After
	public void stopServer() {
		// Pay state is static and outlives the test, so it is reset for the next one.
		PaySettings.paid = false;
		PaySettings.onPaid = null;
		AppInfo.NOTIFY_URL = null;
		server.stop();
	}

	/** The game starts (again) with a fresh SDK, as when its process starts. */
	protected void startGame() throws Exception {
		// Clearing the singletons makes init below build new instances instead of reusing the last
		// test's.
		setStatic(GameCenterSDK.class, "sInstance", null);
		setStatic(GameCenterSDK.class, "hasBeenTokenTimeOut", false);
		setStatic(GCInternal.class, "sInstance", null);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		GameCenterSDK.init(new GameCenterSettings("key1", "secret1") {
			public void onForceReLogin() {
				forcedReLogin = true;
			}
		}, game);
	}

	/** Static state outlives a test in this JVM (it is the process of a game that quits). */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// A renamed field makes this throw, which fails every test in setup.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected void imei(String imei) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	/** Registers name with password "pwd123" and logs it in as GameCenterSDK.doLogin does; returns the token. */
	protected String logInG1(String name) throws Exception {
		server.register(name, "pwd123");
		String t = AccountAgent.getInstance().getXauthAccessToken(game, name, "pwd123");
		GameCenterSDK.getInstance().setLoginInfo(t, false);
		// The assignment also stores the token in the field.
		return token = new AccessToken(t).getToken();
	}

	/** Registers name with password "pwd123" and logs it in as the framework's login screens do. */
	protected AccountServer.Account logInG2(String name) throws Exception {
		AccountServer.Account a = server.register(name, "pwd123");
		AccessToken at = new AccessToken(AccountAgent.getInstance().getXauthAccessToken(game, name, "pwd123"));
		token = at.getToken();
		GCInternal.getInstance().getAccountManager()
				.refreshCurrentAccountTotally(AccountAgent.getInstance().getGCUserInfo(game, at), at);
		return a;
	}

	/** The framework's login call, up to where its logo screen has been shown for a second. */
	protected void newLogin() throws InterruptedException {
		GCInternal.getInstance().doNewLogin(cb, game);
		next(LogoActivity.class);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Idles the main looper until done (20 s at most), so that worker threads can answer meanwhile. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The loop runs at most 2000 rounds of 10 ms, about 20 s. The sleep lets worker threads
		// run, and idling runs what they posted to the main looper.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 2000);
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The code of the next answer to cb, negated when it came by onFailure; its content goes to content. */
	protected int answer() throws InterruptedException {
		waitFor(() -> !codes.isEmpty());
		// The callbacks add to contents before codes, so once codes is non-empty the matching
		// content is there. Removing index 0 of each keeps the two lists paired.
		content = contents.remove(0);
		return codes.remove(0);
	}

	/** answer(), with the main looper's clock running meanwhile, for answers that the SDK delays. */
	protected int delayedAnswer() throws InterruptedException {
		waitFor(() -> {
			// The clock advances 100 ms per round, so answers posted with a delay come due.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return !codes.isEmpty();
		});
		return answer();
	}

	/** The intent of the next screen that is started. */
	protected Intent started() throws InterruptedException {
		// A one-element array is used because the lambda cannot assign a local variable.
		Intent[] it = new Intent[1];
		waitFor(() -> (it[0] = shadowOf(app).getNextStartedActivity()) != null);
		return it[0];
	}

	/** The next screen that is started, which must be of that class, created from its intent. */
	protected <T extends Activity> T next(Class<T> screen) throws InterruptedException {
		Intent it = started();
		assertEquals(screen.getName(), it.getComponent().getClassName());
		// The screen is built from the intent, so it sees that intent's extras.
		return Robolectric.buildActivity(screen, it).setup().get();
	}

	/** The last dialog shown, once it is of that class and showing. */
	protected static <T extends Dialog> T dialog(Class<T> type) throws InterruptedException {
		// This also waits for isShowing, since the latest dialog may already be dismissed.
		waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return type.cast(ShadowDialog.getLatestDialog());
	}

	protected static int id(String name) {
		return GetResource.getIdResource(name);
	}

	protected static <T extends View> T view(Activity a, String id) {
		return a.findViewById(id(id));
	}

	protected static <T extends View> T view(Dialog d, String id) {
		return d.findViewById(id(id));
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types into the field of that id: a text field, or the input area of an InputBar. */
	protected static void type(View root, int id, String text) {
		View v = root.findViewById(id);
		((TextView) (v instanceof InputBar ? ((InputBar) v).mInputArea : v)).setText(text);
	}

	protected static void type(Activity a, int id, String text) {
		type(a.getWindow().getDecorView(), id, text);
	}
}
