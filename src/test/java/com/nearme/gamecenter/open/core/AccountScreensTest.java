/*
 * Drives the SDK's account screens under Robolectric against an in-process AccountServer, checking
 * what each screen shows and what the server records. Each test registers accounts on server and
 * logs in through logIn, so the framework's account manager holds the same token. It then opens a
 * screen through GameCenterSDK, or builds the activity from the intent its parent started, and
 * types and clicks into it. Answers can arrive after a click, so the tests poll with waitFor for
 * toasts, visibility or finishing. The profile tests end with reloaded so that the profile's
 * refresh answer comes in before the test returns.
 */
package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.SdkTestSupport;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.standin.AccountServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The account screens (bind phone and e-mail, change and find password, profile) against the stand-in server. */
public class AccountScreensTest extends SdkTestSupport {

	@Test
	public void profileShowsAndSavesNicknameSexAndAvatar() throws Exception {
		// register returns the live Account, so sex can be set before login; false is expected to
		// show as the checked female radio below.
		server.register("alice", "secret1").sex = false;
		logIn("alice", "secret1");
		GameCenterSDK.getInstance().doShowProfileSetting(game);
		final ProfileSettingActivity p = next(ProfileSettingActivity.class);
		// The nickname field holding the server's name is the sign that the profile has loaded.
		waitFor(() -> text(p, R.id.nmgc_setting_nickname_edit).equals("alice"));
		assertTrue(((RadioButton) p.findViewById(R.id.nmgc_setting_sex_female)).isChecked());

		// An 11-digit number is refused as a nickname with a toast when saving.
		type(p, R.id.nmgc_setting_nickname_edit, "13812345678");
		click(p, R.id.nmgc_topbar_title_right);
		assertEquals(p.getString(R.string.nmgc_reg_input_nickname_not_11number), ShadowToast.getTextOfLatestToast());

		type(p, R.id.nmgc_setting_nickname_edit, "Ally");
		click(p, R.id.nmgc_setting_sex_male);
		// Tapping the avatar row opens a two-choice dialog, and its second choice starts an
		// ACTION_GET_CONTENT pick for result, answered below with a 7x5 bitmap in the "data"
		// extra.
		click(p, R.id.nmgc_setting_head_root);
		ShadowDialog.getLatestDialog().findViewById(R.id.nmgc_alert_two_choice2).performClick();
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888)));
		// The save is checked on the server's account, polled because it lands later: nickname
		// Ally, sex true after the male click, and a non-empty picture.
		click(p, R.id.nmgc_topbar_title_right);
		final AccountServer.Account a = server.account("alice");
		waitFor(() -> "Ally".equals(a.nickname) && a.sex && a.picture.length() > 0);
		// Width 7 tells the picked bitmap apart from the default avatar shown while reloading.
		ImageView head = p.findViewById(R.id.nmgc_setting_head_image);
		// the reload shows the default avatar until the server's picture has come
		waitFor(() -> head.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 7);
	}

	@Test
	public void visitorCompletesTheAccountFromTheBindPhoneRow() throws Exception {
		// carol exists so that the first completion attempt with that name gets the
		// username-exists toast.
		server.register("carol", "secret1");
		// With a null name, logIn registers a new visitor.
		logIn(null, null);
		ProfileSettingActivity p = profile();
		// A visitor's profile hides the change-password row.
		assertEquals(View.GONE, p.findViewById(R.id.nmgc_setting_changepwd_root).getVisibility());
		click(p, R.id.nmgc_setting_bindphone_root);
		CompleteRegActivity c = next(CompleteRegActivity.class);
		type(c, R.id.nmgc_setting_complete_reg_line1_input, "carol");
		type(c, R.id.nmgc_setting_complete_reg_line2_input, "newpass1");
		click(c, R.id.nmgc_setting_complete_reg_button_login);
		waitFor(() -> c.getString(R.string.nmgc_reg_unpwd_username_exist).equals(ShadowToast.getTextOfLatestToast()));
		type(c, R.id.nmgc_setting_complete_reg_line1_input, "player9");
		type(c, R.id.nmgc_setting_complete_reg_line2_input, "newpass1");
		click(c, R.id.nmgc_setting_complete_reg_button_login);
		// On success the screen finishes, player9 is a non-visitor account, BindNewActivity is
		// started next, and the new password logs in.
		waitFor(c::isFinishing);
		assertEquals(false, server.account("player9").visitor);
		assertEquals(BindNewActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		assertLogsIn("player9", "newpass1");
		reloaded(p);
	}

	@Test
	public void registeredAccountBindsPhoneAndMailFromTheProfile() throws Exception {
		// carol's e-mail is taken, so dan's first mail bind below fails with the mail-exist toast.
		server.register("carol", "secret1").email = "c@example.com";
		server.register("dan", "secret1");
		logIn("dan", "secret1");
		String phone = "13800000004";
		ProfileSettingActivity p = profile();
		click(p, R.id.nmgc_setting_bindphone_root);
		// Robolectric does not run the started screen, so BindNewActivity is built from the intent
		// the profile started for result.
		BindNewActivity b = Robolectric.buildActivity(BindNewActivity.class,
				shadowOf(p).getNextStartedActivityForResult().intent).setup().get();
		type(b, R.id.nmgc_reg_stepone_input, phone);
		click(b, R.id.nmgc_reg_stepone_button);
		waitFor(() -> b.getString(R.string.nmgc_bind_getcode_success).equals(ShadowToast.getTextOfLatestToast()));
		// The "x" prefix makes the code wrong, to see the error toast before the real code is
		// sent.
		type(b, R.id.nmgc_reg_steptwo_input, "x" + server.lastCode(phone));
		click(b, R.id.nmgc_reg_steptwo_button);
		waitFor(() -> b.getString(R.string.nmgc_reg_verifycode_error).equals(ShadowToast.getTextOfLatestToast()));
		type(b, R.id.nmgc_reg_steptwo_input, server.lastCode(phone));
		click(b, R.id.nmgc_reg_steptwo_button);
		waitFor(b::isFinishing);
		assertEquals(b.getString(R.string.nmgc_bind_success), ShadowToast.getTextOfLatestToast());
		assertEquals(phone, server.account("dan").mobile);

		click(p, R.id.nmgc_setting_bindmail_root);
		BindMailActivity m = next(BindMailActivity.class);
		type(m, R.id.nmgc_bind_mail_input_text, "c@example.com");
		click(m, R.id.nmgc_bind_mail_ok_button);
		waitFor(() -> m.getString(R.string.nmgc_bind_mail_mailexist).equals(ShadowToast.getTextOfLatestToast()));
		type(m, R.id.nmgc_bind_mail_input_text, "dan@example.com");
		click(m, R.id.nmgc_bind_mail_ok_button);
		// A successful mail bind shows the hint area instead of finishing the screen.
		waitFor(() -> m.findViewById(R.id.nmgc_bind_mail_ok_hint_root).getVisibility() == View.VISIBLE);
		assertEquals("dan@example.com", server.account("dan").email);
		reloaded(p);
	}

	@Test
	public void visitorBindsPhoneFromTheChargeScreen() throws Exception {
		// The token is kept so the server can expire it for the second bind below.
		String token = logIn(null, null);
		String phone = "13800000002";
		BindActivity b = bindFromCharge();
		type(b, R.id.nmgc_reg_stepone_input, phone);
		click(b, R.id.nmgc_reg_stepone_button);
		waitFor(() -> b.getString(R.string.nmgc_bind_getcode_success).equals(ShadowToast.getTextOfLatestToast()));
		type(b, R.id.nmgc_reg_steptwo_input, "x" + server.lastCode(phone));
		click(b, R.id.nmgc_reg_steptwo_button);
		// Checked straight after the click, without waitFor, so this screen must show the
		// wrong-code toast before the click's looper idle returns.
		assertEquals(b.getString(R.string.nmgc_reg_verifycode_error), ShadowToast.getTextOfLatestToast());
		type(b, R.id.nmgc_reg_steptwo_input, server.lastCode(phone));
		click(b, R.id.nmgc_reg_steptwo_button);
		waitFor(b::isFinishing);
		assertEquals(1001, shadowOf(b).getResultCode());
		// The bound visitor's account is found on the server under the phone number.
		assertEquals(phone, server.account(phone).mobile);

		BindActivity expired = bindFromCharge();
		// The token is expired after the screen has opened but before the code request, and that
		// request then makes the screen finish with result 1005.
		server.expire(token);
		type(expired, R.id.nmgc_reg_stepone_input, "13800000003");
		click(expired, R.id.nmgc_reg_stepone_button);
		waitFor(expired::isFinishing);
		assertEquals(1005, shadowOf(expired).getResultCode());
	}

	@Test
	public void changePasswordFromTheProfileByOldOneOrByCode() throws Exception {
		// A bound mobile lets the forget-password path send its code without the number being
		// typed.
		server.register("erin", "secret1").mobile = "13800000005";
		logIn("erin", "secret1");
		ChangePwdActivity c = changePwd();
		type(c, R.id.nmgc_changepwd_line1_input, "wrong11");
		type(c, R.id.nmgc_changepwd_line2_input, "newpass1");
		type(c, R.id.nmgc_changepwd_line3_input, "newpass1");
		click(c, R.id.nmgc_changepwd_button);
		// A wrong old password gets the password-error toast and the screen stays open.
		waitFor(() -> c.getString(R.string.nmgc_changepwd_pwd_error).equals(ShadowToast.getTextOfLatestToast()));
		type(c, R.id.nmgc_changepwd_line1_input, "secret1");
		click(c, R.id.nmgc_changepwd_button);
		waitFor(c::isFinishing);
		assertLogsIn("erin", "newpass1");
		// After the change the old password is refused with a NearMeException carrying status
		// 3008.
		try {
			AccountAgent.getInstance().getXauthAccessToken(game, "erin", "secret1");
			fail();
		} catch (NearMeException e) {
			assertEquals(3008, e.statusCode);
		}

		ChangePwdActivity f = changePwd();
		click(f, R.id.nmgc_changepwd_forgetpwd_text);
		// Waits both for the code step to appear in the same activity and for the server to have
		// issued a code to the bound mobile.
		waitFor(() -> f.findViewById(R.id.nmgc_reg_steptwo_input) != null && server.lastCode("13800000005") != null);
		type(f, R.id.nmgc_reg_steptwo_input, server.lastCode("13800000005"));
		click(f, R.id.nmgc_reg_steptwo_button);
		// After the code, the set-new-password step appears in the same activity.
		waitFor(() -> f.findViewById(R.id.nmgc_findpwd2_line1_input) != null);
		type(f, R.id.nmgc_findpwd2_line1_input, "newpass2");
		type(f, R.id.nmgc_findpwd2_line2_input, "newpass2");
		click(f, R.id.nmgc_findpwd2_ok_button);
		waitFor(f::isFinishing);
		assertLogsIn("erin", "newpass2");
	}

	@Test
	public void findPasswordWhenLoggedOut() throws Exception {
		AccountServer.Account a = server.register("fay", "secret1");
		a.mobile = "13800000006";
		a.email = "fay@example.com";
		// Logged out, so the screen is built directly from an intent rather than through the SDK.
		FindChoiceActivity f = screen(FindChoiceActivity.class);
		click(f, R.id.nmgc_find_choice_findphone_root);
		type(f, R.id.nmgc_reg_stepone_input, a.mobile);
		click(f, R.id.nmgc_reg_stepone_button);
		waitFor(() -> f.getString(R.string.nmgc_bind_getcode_success).equals(ShadowToast.getTextOfLatestToast()));
		type(f, R.id.nmgc_reg_steptwo_input, server.lastCode(a.mobile));
		click(f, R.id.nmgc_reg_steptwo_button);
		// After the code, the area for the new password becomes visible; the new password is typed
		// once there.
		waitFor(() -> f.findViewById(R.id.nmgc_bind_choice_bindphone_modify_root).getVisibility() == View.VISIBLE);
		type(f, R.id.nmgc_findpwd_notlogin_phone_input_text, "newpass3");
		click(f, R.id.nmgc_findpwd_notlogin_phone_ok);
		waitFor(f::isFinishing);
		assertLogsIn("fay", "newpass3");

		FindChoiceActivity g = screen(FindChoiceActivity.class);
		click(g, R.id.nmgc_find_choice_findmail_root);
		FindPwdByMailActivity m = next(FindPwdByMailActivity.class);
		// An unknown address gets the not-exist toast before the real address is tried.
		type(m, R.id.nmgc_findpwd_notlogin_mail_input_text, "nobody@example.com");
		click(m, R.id.nmgc_findpwd_notlogin_mail_ok);
		waitFor(() -> m.getString(R.string.nmgc_findpwd_notlogin_mail_not_exist).equals(ShadowToast.getTextOfLatestToast()));
		type(m, R.id.nmgc_findpwd_notlogin_mail_input_text, a.email);
		click(m, R.id.nmgc_findpwd_notlogin_mail_ok);
		waitFor(() -> m.findViewById(R.id.nmgc_findpwd_notlogin_mail_ok_hint_root).getVisibility() == View.VISIBLE);
	}

	/** Logs in (a new visitor when name is null) as the game's login does, until the framework has the login too. */
	private String logIn(String name, String password) throws Exception {
		// The returned string is parsed by AccessToken; the wait also compares token keys, so an
		// earlier login still held by the account manager cannot satisfy it.
		String at = name == null ? AccountAgent.getInstance().visitorReg(game)
				: AccountAgent.getInstance().getXauthAccessToken(game, name, password);
		GameCenterSDK.getInstance().setLoginInfo(at, false);
		String token = new AccessToken(at).getToken();
		waitFor(() -> GCInternal.getInstance().getAccountManager().isLogin()
				&& token.equals(GCInternal.getInstance().getAccountManager().getCurrentLoginAccount().getTokenKey()));
		return token;
	}

	private void assertLogsIn(String name, String password) throws Exception {
		// Passes only if the login does not throw; a refused login throws NearMeException, which
		// fails the test.
		AccountAgent.getInstance().getXauthAccessToken(game, name, password);
	}

	private ProfileSettingActivity profile() throws Exception {
		GameCenterSDK.getInstance().doShowProfileSetting(game);
		ProfileSettingActivity p = next(ProfileSettingActivity.class);
		// Waits for the top-bar right button to become clickable before the profile is used.
		waitFor(() -> p.findViewById(R.id.nmgc_topbar_title_right).isClickable());
		return p;
	}

	/** The profile has reloaded on the screens' refresh broadcast, so that its answer does not come after the test. */
	private static void reloaded(ProfileSettingActivity p) throws InterruptedException {
		// Idling first delivers the broadcast, then the wait holds until the full-screen loading
		// view is hidden again.
		ShadowLooper.idleMainLooper();
		waitFor(() -> p.findViewById(R.id.inc_loading_full_root).getVisibility() == View.GONE);
	}

	private ChangePwdActivity changePwd() throws Exception {
		ProfileSettingActivity p = profile();
		click(p, R.id.nmgc_setting_changepwd_root);
		// The change-password screen is built from the intent the profile started for result, as
		// Robolectric does not run it.
		return Robolectric.buildActivity(ChangePwdActivity.class, shadowOf(p).getNextStartedActivityForResult().intent).setup().get();
	}

	/** The bind screen that the charge screen's bind button opens for a visitor. */
	private BindActivity bindFromCharge() throws Exception {
		GameCenterSDK.getInstance().doShowCharge(cb);
		ChargeActivity c = next(ChargeActivity.class);
		// A filled balance means the charge screen has its account; the bind button is looked up
		// inside nmgc_content_card.
		waitFor(() -> text(c, R.id.nmgc_charge_balance).length() > 0);
		c.findViewById(R.id.nmgc_content_card).findViewById(R.id.nmgc_charge_bind_ok).performClick();
		return Robolectric.buildActivity(BindActivity.class, shadowOf(c).getNextStartedActivityForResult().intent).setup().get();
	}

	private <T extends Activity> T screen(Class<T> c) {
		// Starts the activity from the game's context with a plain intent, bypassing the SDK.
		return Robolectric.buildActivity(c, new Intent(game, c)).setup().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs whatever the click posted to the main looper before the test goes on.
		ShadowLooper.idleMainLooper();
	}
}
