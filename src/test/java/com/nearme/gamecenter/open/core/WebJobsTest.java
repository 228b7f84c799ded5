/*
 * Robolectric tests that drive the SDK's floating sprite, its floating web page, the web screens
 * and the JavaScript object each WebView registers as "android", then check which Activities
 * start, which URLs load and which toasts or dialogs appear. Most tests first log a player in
 * through the shared support class. They then act on views the window manager holds, on the latest
 * dialog, or call the bridge object directly in place of page script. Actions that post work to
 * the main looper are followed by idleMainLooper before their effect is checked, and
 * network-backed results are awaited with waitFor.
 */
package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.nearme.gamecenter.open.SdkTestSupport;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.model.Configuration;
import com.nearme.gamecenter.open.core.smallboy.FloatAdView;
import com.nearme.gamecenter.open.core.smallboy.FloatRelativeLayoutView;
import com.nearme.gamecenter.open.core.smallboy.FloatWebView;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.view.BoyClickDialog;
import com.nearme.gamecenter.open.core.view.MyAlertDialog;
import com.nearme.gamecenter.open.core.view.WebViewDialog;
import com.nearme.gamecenter.webview.NMActionHandler;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.provider.URLProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

/** Sprite, floating page, web screens and the page bridge. */
public class WebJobsTest extends SdkTestSupport {

	/**
	 * Returns the first view of type c among those added to the shadow window manager, or null
	 * when there is none; tests use the null to prove a floating view was removed.
	 */
	private <T extends View> T onTop(Class<T> c) {
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (c.isInstance(v)) {
				return c.cast(v);
			}
		}
		return null;
	}

	/**
	 * DOWN and UP at the same point (10,10) and the same time, so the view sees a tap with no
	 * movement rather than a drag.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/**
	 * The semicolon-joined login string that pages receive, e.g. "<token>;<model>;key1;<SDK
	 * version code>".
	 */
	private String loginParam() {
		return token + ";" + Build.MODEL + ";key1;" + Configuration.SDK_VERSION_CODE;
	}

	/**
	 * Encodes a 4x4 RGB image as PNG bytes; it is served as the ad image and written as the picked
	 * photo.
	 */
	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Registers the package and gives it a Main activity with a MAIN/LAUNCHER filter, so lookups
	 * of the package's launch activity resolve and the SDK can start it by package name.
	 */
	private void install(String pkg, String versionName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = versionName;
		info.versionCode = versionCode;
		shadowOf(game.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	@Test
	public void spriteGreetsShowsTheAdAndOpensTheMenu() throws Exception {
		logInG1("boy1");
		server.page("/ad.png", png());
		GameCenterSDK sdk = GameCenterSDK.getInstance();
		sdk.doShowSprite(game);
		FloatRelativeLayoutView boy = onTop(FloatRelativeLayoutView.class);
		assertEquals(View.VISIBLE, boy.findViewById(id("keke_bubble_text")).getVisibility());
		// The ad view and the stored greeting both arrive asynchronously after the sprite shows,
		// so the test polls for both.
		waitFor(() -> onTop(FloatAdView.class) != null && sdk.getStringPreByTag("open.first_greet") != null);
		assertTrue(sdk.getStringPreByTag("open.first_greet").contains("Hello, "));

		// Tapping the sprite opens its menu; its three buttons lead to the all-games page, the
		// active centre in WebActivity and the profile settings screen, checked in that order.
		tap(boy);
		BoyClickDialog menu = (BoyClickDialog) ShadowDialog.getLatestDialog();
		menu.findViewById(id("nmgc_boy_click_dialog_button1")).performClick();
		assertEquals(URLProvider.URL_GC_ALL_GAME + "?client=true", shadowOf(game).getNextStartedActivity().getStringExtra("url"));
		menu.findViewById(id("nmgc_boy_click_dialog_button2")).performClick();
		Intent active = shadowOf(game).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), active.getComponent().getClassName());
		assertEquals(URLProvider.URL_GC_ACTIVE_CENTER + "?param=" + token + ";" + Build.MODEL + ";key1;1.2", active.getStringExtra("url"));
		menu.findViewById(id("nmgc_boy_click_dialog_button3")).performClick();
		assertEquals(ProfileSettingActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		menu.dismiss();

		// Clicking the ad image opens the server's "ad" URL and takes the ad view off the window.
		onTop(FloatAdView.class).findViewById(id("nmgc_ad_image")).performClick();
		assertEquals(server.url() + "ad", shadowOf(game).getNextStartedActivity().getStringExtra("url"));
		assertNull(onTop(FloatAdView.class));
		sdk.doDismissSprite(game);
		assertNull(onTop(FloatRelativeLayoutView.class));
	}

	@Test
	public void spriteShowsUnreadCountAndTogglesTheFloatingPage() throws Exception {
		// With 3 unread messages on the second-generation login, the badge turns visible and shows
		// "3" once the count has been fetched.
		logInG2("boy2").messages = 3;
		GCInternal gc = GCInternal.getInstance();
		gc.doShowSprite(cb, game);
		FloatRelativeLayoutView boy = onTop(FloatRelativeLayoutView.class);
		TextView badge = (TextView) boy.findViewById(id("bubble_message_count"));
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("3", badge.getText().toString());

		// The first tap adds the floating page, which loads the ad URL with the login param and an
		// Ext-System argument; the second tap removes it.
		tap(boy);
		WebView page = (WebView) onTop(FloatWebView.class).findViewById(id("nmgc_float_webview"));
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(URLProvider.GC_WEB_AD_URL + "?param=" + loginParam() + "&Ext-System="));
		tap(boy);
		assertNull(onTop(FloatWebView.class));
		gc.doDismissSprite(game);
		assertNull(onTop(FloatRelativeLayoutView.class));
	}

	@Test
	public void floatingPageActions() throws Exception {
		logInG2("page1");
		GCInternal.getInstance().doShowGameCenter(cb, game);
		WebView page = (WebView) onTop(FloatWebView.class).findViewById(id("nmgc_float_webview"));
		// The object registered as "android" is an NMActionHandler, so its methods are called
		// directly in place of page JavaScript.
		NMActionHandler bridge = (NMActionHandler) shadowOf(page).getJavascriptInterface("android");
		assertEquals(loginParam(), bridge.getLoginInfo());
		bridge.saveMsgCount(7);
		assertEquals("7", Configuration.msgCount);
		bridge.callKebiCharge();
		Intent charge = shadowOf(game).getNextStartedActivity();
		assertEquals(KebiChargeActivity.class.getName(), charge.getComponent().getClassName());
		// Starting the charge screen from the captured intent makes it request a recharge for a
		// result; for the reply given here the test expects the failure toast.
		KebiChargeActivity screen = Robolectric.buildActivity(KebiChargeActivity.class, charge).setup().get();
		Intent recharge = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(recharge, Activity.RESULT_OK, recharge);
		assertEquals(game.getString(GetResource.getStringResource("nmgc_kebi_charge_failure")), ShadowToast.getTextOfLatestToast());
		bridge.closeAd();
		assertNull(onTop(FloatWebView.class));
	}

	@Test
	public void gameCentreAndForumOfTheFirstGeneration() throws Exception {
		// Without the game centre app installed, the game centre opens the all-games web URL and
		// the forum shows an offer whose left button opens the forum URL carrying the device
		// model.
		logInG1("forum1");
		GameCenterSDK sdk = GameCenterSDK.getInstance();
		sdk.doShowGameCenter();
		assertEquals(URLProvider.URL_GC_ALL_GAME + "?client=true", shadowOf(game).getNextStartedActivity().getStringExtra("url"));
		sdk.doShowForum();
		MyAlertDialog offer = (MyAlertDialog) ShadowDialog.getLatestDialog();
		offer.findViewById(id("nmgc_alert_left")).performClick();
		assertEquals(Uri.parse(URLProvider.URL_FORUM + "?model=" + Build.MODEL), shadowOf(game).getNextStartedActivity().getData());

		install("com.nearme.gamecenter", "2.1", 210);
		sdk.doShowGameCenter();
		assertEquals("com.nearme.gamecenter", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());
		sdk.doShowForum();
		assertEquals(Uri.parse("nearmegamecenter://forum?forumId=key1"), shadowOf(game).getNextStartedActivity().getData());
	}

	@Test
	public void forumAndProfilePagesOfTheSecondGeneration() throws Exception {
		GCInternal gc = GCInternal.getInstance();
		// Before login the forum only shows the not-logged-in toast and starts nothing, while the
		// profile page still opens with a param argument.
		gc.doShowForum(game);
		assertEquals(game.getString(GetResource.getStringResource("nmgc_not_login")), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedActivity());
		gc.doShowProfileSetting(game);
		assertTrue(shadowOf(next(WebViewBarActivity.class).mWebView).getLastLoadedUrl().startsWith(URLProvider.GC_WEB_SHOW_RPOFILE + "?param="));

		logInG2("forum2");
		// The forum URL carries the token and secret parsed from the SDK's access-token string,
		// plus the app key.
		AccessToken at = new AccessToken(gc.getAccessToken());
		gc.doShowForum(game);
		WebViewBarActivity forum = next(WebViewBarActivity.class);
		assertEquals(server.url() + "forum.php?token=" + at.getToken() + "&secret=" + at.getSecret() + "&appKey=key1",
				shadowOf(forum.mWebView).getLastLoadedUrl());
		gc.doShowProfileSetting(game);
		WebViewBarActivity profile = next(WebViewBarActivity.class);
		assertEquals(URLProvider.GC_WEB_SHOW_RPOFILE + "?param=" + loginParam(), shadowOf(profile.mWebView).getLastLoadedUrl());
	}

	@Test
	public void pageBridgeOfTheBarScreen() throws Exception {
		logInG2("bridge1");
		install("com.example.game", "1.0", 1);
		// Type 3 opens the bar screen with the bridge; install checks answer "TRUE"/"FALSE" and
		// openGame answers "SUCCESS"/"FAIL" as strings.
		Intent start = new Intent(game, WebViewBarActivity.class).putExtra("type", 3).putExtra("url", server.url() + "page");
		WebViewBarActivity screen = Robolectric.buildActivity(WebViewBarActivity.class, start).setup().get();
		NMActionHandler bridge = (NMActionHandler) shadowOf(screen.mWebView).getJavascriptInterface("android");
		assertEquals(loginParam(), bridge.getLoginInfo());
		assertEquals("TRUE", bridge.isInstalled("com.example.game"));
		assertEquals("FALSE", bridge.isInstalled("com.example.none"));
		assertEquals("SUCCESS", bridge.openGame("com.example.game"));
		assertEquals("com.example.game", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
		assertEquals("FAIL", bridge.openGame("com.example.none"));
		bridge.clipboardText("code-42");
		assertEquals("code-42", ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		bridge.makeToast("hi page");
		assertEquals("hi page", ShadowToast.getTextOfLatestToast());
		// openWebView posts its work to the main looper, so the new screen is only started after
		// idling.
		bridge.openWebView("T", server.url() + "other", "3");
		ShadowLooper.idleMainLooper();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(WebViewBarActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(server.url() + "other", opened.getStringExtra("url"));

		// Choosing the second option starts a capture for a result with an EXTRA_OUTPUT file; the
		// test writes a PNG there itself before delivering RESULT_OK, and the page then gets a
		// javascript:gotPhoto('<base64>') call.
		bridge.getPhotoChoice("gotPhoto");
		ShadowLooper.idleMainLooper();
		ShadowDialog.getLatestDialog().findViewById(id("nmgc_alert_two_choice2")).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		Uri out = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		java.nio.file.Files.write(new File(out.getPath()).toPath(), png());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertTrue(shadowOf(screen.mWebView).getLastLoadedUrl().matches("javascript:gotPhoto\\('[A-Za-z0-9+/=]+'\\);"));
		bridge.closePage();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void firstGenerationWebScreenBridge() throws Exception {
		logInG1("web1");
		install("com.example.game", "1.0", 1);
		WebActivity screen = Robolectric.buildActivity(WebActivity.class,
				new Intent(game, WebActivity.class).putExtra("url", server.url() + "page")).setup().get();
		WebView web = (WebView) screen.findViewById(id("nmgc_webview"));
		assertEquals(server.url() + "page", shadowOf(web).getLastLoadedUrl());
		// The first-generation bridge is not typed as NMActionHandler here, so its methods are
		// reached by reflection through call.
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		assertEquals(token + ";" + Build.MODEL + ";key1;1.2", call(bridge, "getLoginInfo"));
		assertEquals("TRUE", call(bridge, "isInstalled", "com.example.game"));
		assertEquals("FAIL", call(bridge, "openGame", "com.example.none"));
		call(bridge, "closePage");
		assertTrue(screen.isFinishing());
	}

	/**
	 * Finds the public method whose parameters are as many Strings as args and invokes it;
	 * setAccessible(true) avoids IllegalAccessException when the bridge's class is not public.
	 */
	private static Object call(Object o, String name, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = o.getClass().getMethod(name, types);
		m.setAccessible(true);
		return m.invoke(o, (Object[]) args);
	}

	@Test
	public void forumActivityDetailAndAdDialogOpenTheirPages() throws Exception {
		logInG2("detail1");
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class,
				new Intent(game, ForumActivity.class).putExtra("url", server.url() + "forum")).setup().get();
		assertEquals(server.url() + "forum", shadowOf((WebView) forum.findViewById(id("nmgc_forum_webview"))).getLastLoadedUrl());

		// 1572864 bytes is 1.5 × 1048576, so the detail screen shows the size as "1.50M" once it
		// has fetched the game list from the server.
		server.games.put(new JSONObject().put("packageName", "com.example.game").put("name", "Example").put("size", 1572864));
		NMActionHandler.setCurrentContext(game);
		new NMActionHandler(null, null, token).buildClassName(WebViewBarActivity.class.getName(), ActiveDetailActivity.class.getName())
				.openActiveDetail("Act", "com.example.game", server.url() + "act", "3");
		ShadowLooper.idleMainLooper();
		ActiveDetailActivity detail = next(ActiveDetailActivity.class);
		assertEquals(server.url() + "act", shadowOf((WebView) detail.findViewById(id("activity_active_webview"))).getLastLoadedUrl());
		TextView size = (TextView) detail.findViewById(id("game_info_hint"));
		waitFor(() -> "1.50M".equals(size.getText().toString()));
		assertEquals("Example", ((TextView) detail.findViewById(id("game_info_name"))).getText().toString());

		// The ad dialog loads the same ad URL the floating page uses.
		WebViewDialog ad = new WebViewDialog(game, token);
		ad.show();
		WebView adPage = (WebView) ad.findViewById(id("nmgc_float_webview"));
		assertTrue(shadowOf(adPage).getLastLoadedUrl().startsWith(URLProvider.GC_WEB_AD_URL + "?param=" + loginParam() + "&Ext-System="));
	}

	@Test
	public void draggedSpriteKeepsTheGrabPointUnderTheFinger() throws Exception {
		// DOWN at (10,30) then MOVE to (110,130): the window moves to 110-10=100 and 130-30=100,
		// so the point first touched stays under the finger instead of the corner jumping there.
		GameCenterSDK.getInstance().doShowSprite(game);
		FloatRelativeLayoutView boy = onTop(FloatRelativeLayoutView.class);
		long t = SystemClock.uptimeMillis();
		boy.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 30, 0));
		boy.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 110, 130, 0));
		assertEquals(100, boy.getWindowLayoutParams().x);
		assertEquals(100, boy.getWindowLayoutParams().y);
	}

	@Test
	public void bridgePagesLeaveOtherSitesToTheBrowser() throws Exception {
		logInG2("web2");
		WebActivity first = Robolectric.buildActivity(WebActivity.class,
				new Intent(game, WebActivity.class).putExtra("url", server.url() + "page")).setup().get();
		WebView web = (WebView) first.findViewById(id("nmgc_webview"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/a");
		assertEquals(server.url() + "page", shadowOf(web).getLastLoadedUrl());
		assertEquals(Uri.parse("https://other.example/a"), shadowOf(first).getNextStartedActivity().getData());

		WebViewBarActivity bar = Robolectric.buildActivity(WebViewBarActivity.class,
				new Intent(game, WebViewBarActivity.class).putExtra("type", 3).putExtra("url", server.url() + "page")).setup().get();
		((NMActionHandler) shadowOf(bar.mWebView).getJavascriptInterface("android")).openWebView("T", "https://other.example/b", "3");
		ShadowLooper.idleMainLooper();
		assertEquals(Uri.parse("https://other.example/b"), shadowOf(bar).getNextStartedActivity().getData());
		shadowOf(bar.mWebView).getWebViewClient().shouldOverrideUrlLoading(bar.mWebView, "https://other.example/c");
		assertEquals(Uri.parse("https://other.example/c"), shadowOf(bar).getNextStartedActivity().getData());
		// The bar screen's own page is loaded with a param argument appended to the requested URL.
		assertTrue(shadowOf(bar.mWebView).getLastLoadedUrl().startsWith(server.url() + "page?param="));
	}
}
