/*
 * Walks each registration route the login screens lead to: one-key SMS, phone plus code, name plus
 * password, the pwd and complete-reg screens, registration-first login, and the password dialog.
 * Each test types into the screen's fields and clicks through its steps. Most tests end by
 * checking the answer code and the account the server now holds, usually its password. Server
 * replies arrive after the click returns, so toasts and screen changes are awaited with waitFor
 * rather than read at once.
 */
package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.SdkTestSupport;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.view.AccountExistAlertDialog;
import com.nearme.gamecenter.open.core.view.LoginDialog;
import com.nearme.standin.AccountServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Registering from the screens that the login screens open, against the stand-in server. */
public class RegistrationTest extends SdkTestSupport {

	/**
	 * Polls until the latest toast shows exactly this text, because server errors are toasted
	 * after the click returns.
	 */
	private void toast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The login screen's "register", as re-login opens it with no saved account. */
	private void register() throws InterruptedException {
		// With no saved account, doReLogin opens LoginActivity directly rather than the switch
		// dialog, and its register link leads to PhoneRegActivity.
		GCInternal.getInstance().doReLogin(cb, game);
		next(LoginActivity.class).findViewById(R.id.regist_new_account).performClick();
	}

	@Test
	public void oneKeyBySms() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM is marked ready and given a subscriber id before the screen starts. One-key
		// registration sends a text through SmsManager to AccountServer.SMS_GATEWAY.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId("460001234567890");
		register();
		FastRegActivity fast = next(FastRegActivity.class);
		// The intent is kept so that a second FastRegActivity can be built the same way later in
		// the test.
		Intent fastIntent = fast.getIntent();
		fast.findViewById(R.id.nmgc_one_key_reg_root).performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(AccountServer.SMS_GATEWAY, sms.getDestinationAddress());
		// The server receives the text as coming from 13900000001, and the delivery intent is
		// fired with RESULT_OK. Together these lead to OneKeyRegSuccessActivity showing that
		// number as the user name.
		server.receiveSms("13900000001", sms.getText());
		sms.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
		OneKeyRegSuccessActivity done = next(OneKeyRegSuccessActivity.class);
		assertEquals("13900000001", text(done, R.id.nmgc_user_name));
		type(done, R.id.nmgc_reset_psw, "pwd123");
		done.findViewById(R.id.nmgc_start_game).performClick();
		assertEquals(1001, answer());
		assertEquals("pwd123", server.account("13900000001").password);

		// A second one-key registration from the same phone meets the account created above and
		// shows AccountExistAlertDialog.
		fast = Robolectric.buildActivity(FastRegActivity.class, fastIntent).setup().get();
		fast.findViewById(R.id.nmgc_one_key_reg_root).performClick();
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDeliveryIntent().send(app, Activity.RESULT_OK, null);
		dialog(AccountExistAlertDialog.class);
	}

	@Test
	public void phoneAndCode() throws Exception {
		register();
		PhoneRegActivity reg = next(PhoneRegActivity.class);
		type(reg, R.id.phone_num_input_area, "13800000002");
		reg.findViewById(R.id.get_verify_code).performClick();
		waitFor(() -> server.lastCode("13800000002") != null);
		toast(reg.getString(R.string.nmgc_reg_already_send_verifycode));
		// The code 000000 is not the one sent. The error toast comes only at start game, and the
		// pager root is visible again so the code can be retyped.
		type(reg, R.id.verify_code_input_area, "000000");
		reg.findViewById(R.id.nmgc_next_step).performClick();
		type(reg, R.id.set_password_input_area, "pwd123");
		reg.findViewById(R.id.nmgc_start_game).performClick();
		toast("wrong code");
		assertEquals(View.VISIBLE, reg.findViewById(R.id.phone_reg_pager_root).getVisibility());
		// The correct code is read back from the server. The password typed earlier is kept, so
		// only next step and start game are clicked again.
		type(reg, R.id.verify_code_input_area, server.lastCode("13800000002"));
		reg.findViewById(R.id.nmgc_next_step).performClick();
		reg.findViewById(R.id.nmgc_start_game).performClick();
		assertEquals(1001, answer());
		assertEquals("pwd123", server.account("13800000002").password);
	}

	@Test
	public void nameAndPassword() throws Exception {
		server.register("taken", "pwd123");
		register();
		next(PhoneRegActivity.class).findViewById(R.id.nmgc_regist_another_way).performClick();
		NormalRegActivity reg = next(NormalRegActivity.class);
		type(reg, R.id.account_input_area, "player1");
		// A two-character password is refused with nmgc_register_pwd_error. "taken", registered at
		// the top of the test, is then refused as an existing name, and the final try retypes only
		// the name while pwd456 stays in its bar.
		type(reg, R.id.password_input_area, "12");
		reg.findViewById(R.id.account_register_usr).performClick();
		toast(reg.getString(R.string.nmgc_register_pwd_error));
		type(reg, R.id.account_input_area, "taken");
		type(reg, R.id.password_input_area, "pwd456");
		reg.findViewById(R.id.account_register_usr).performClick();
		toast(reg.getString(R.string.nmgc_reg_unpwd_username_exist));
		type(reg, R.id.account_input_area, "player1");
		reg.findViewById(R.id.account_register_usr).performClick();
		assertEquals(1001, answer());
		assertEquals("pwd456", server.account("player1").password);
	}

	@Test
	public void regPwdScreenRegisters() throws Exception {
		RegPwdActivity reg = Robolectric.buildActivity(RegPwdActivity.class).setup().get();
		type(reg, R.id.nmgc_setting_complete_reg_line1_input, "player2");
		type(reg, R.id.nmgc_setting_complete_reg_line2_input, "pwd789");
		reg.findViewById(R.id.nmgc_setting_complete_reg_button_login).performClick();
		// The screen finishes with RESULT_OK once the server has registered the account, so the
		// test waits on isFinishing.
		waitFor(reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("pwd789", server.account("player2").password);
	}

	@Test
	public void registrationFirstWhenServerSaysSo() throws Exception {
		server.registerFirst = true;
		newLogin();
		RegistActivity reg = next(RegistActivity.class);
		View root = reg.getWindow().getDecorView();
		type(root, R.id.account_input_area, "player3");
		// The password bar is looked up under the account bar's parent, so it is the bar in the
		// same form rather than the first match in the window.
		type((View) root.findViewById(R.id.account_input_area).getParent(), R.id.password_input_area, "pwd123");
		reg.findViewById(R.id.account_register_usr).performClick();
		waitFor(() -> reg.findViewById(R.id.success_hint_root).getVisibility() == View.VISIBLE);
		reg.findViewById(R.id.start_game).performClick();
		// The callback list holds a single 1001, so registering and then starting the game answers
		// the game exactly once.
		assertEquals(Arrays.asList(1001), codes);
		assertEquals("pwd123", server.account("player3").password);
	}

	@Test
	public void passwordDialogRegister() throws Exception {
		// The public SDK's doReLogin, which takes only the callback, opens LoginDialog. Its
		// register button leads to the three-step RegisterActivity.
		GameCenterSDK.getInstance().doReLogin(cb);
		dialog(LoginDialog.class).findViewById(R.id.nmgc_login_register).performClick();
		RegisterActivity reg = next(RegisterActivity.class);
		type(reg, R.id.nmgc_reg_stepone_input, "13800000005");
		reg.findViewById(R.id.nmgc_reg_stepone_button).performClick();
		waitFor(() -> reg.findViewById(R.id.nmgc_reg_steptwo_all).getVisibility() == View.VISIBLE);
		type(reg, R.id.nmgc_reg_steptwo_input, server.lastCode("13800000005"));
		reg.findViewById(R.id.nmgc_reg_steptwo_button).performClick();
		type(reg, R.id.nmgc_reg_stepthree_input_nickname, "Nick5");
		type(reg, R.id.nmgc_reg_stepthree_input_password, "pwd123");
		reg.findViewById(R.id.nmgc_reg_stepthree_button).performClick();
		assertEquals(1001, answer());
		assertNotNull(GameCenterSDK.getInstance().getAccessToken());
		assertEquals("Nick5", server.account("13800000005").nickname);
	}

	@Test
	public void visitorCompletesAccount() throws Exception {
		newLogin();
		answer();
		AccountServer.Account visitor = server.accounts.get(0);
		assertTrue(visitor.visitor);
		// bind_type 2 together with the visitor's name opens the complete-registration screen for
		// that visitor.
		Intent it = new Intent(app, CompleteRegActivity.class).putExtra("bind_type", 2).putExtra("username", visitor.name);
		CompleteRegActivity reg = Robolectric.buildActivity(CompleteRegActivity.class, it).setup().get();
		type(reg, R.id.nmgc_setting_complete_reg_line1_input, "player6");
		type(reg, R.id.nmgc_setting_complete_reg_line2_input, "pwd123");
		reg.findViewById(R.id.nmgc_setting_complete_reg_button_login).performClick();
		// The server renames the visitor's own record and clears its visitor flag, so the same
		// Account object shows the upgrade.
		next(BindNewActivity.class);
		assertFalse(visitor.visitor);
		assertEquals("player6", visitor.name);
	}
}
