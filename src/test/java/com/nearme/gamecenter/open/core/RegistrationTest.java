package com.nearme.gamecenter.open.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.view.AccountExistAlertDialog;
import com.nearme.gamecenter.open.core.view.InputBar;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.standin.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Issue 6: registering from the screens that the login screens open, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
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
		game = Robolectric.setupActivity(Activity.class);
		GameCenterSDK.init(new GameCenterSettings("key1", "secret1") {
			public void onForceReLogin() {
			}
		}, game);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until done says so (worker threads answer meanwhile). */
	private void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private <T extends Activity> T next(Class<T> screen) throws InterruptedException {
		Intent[] it = new Intent[1];
		waitUntil(() -> (it[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), it[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, it[0]).setup().get();
	}

	private static void type(View root, int id, String text) {
		((InputBar) root.findViewById(id)).mInputArea.setText(text);
	}

	private void toast(String text) throws InterruptedException {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** The login screen's "register", as re-login opens it with no saved account. */
	private void register() throws InterruptedException {
		GCInternal.getInstance().doReLogin(cb, game);
		next(LoginActivity.class).findViewById(R.id.regist_new_account).performClick();
	}

	@Test
	public void oneKeyBySms() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId("460001234567890");
		register();
		FastRegActivity fast = next(FastRegActivity.class);
		Intent fastIntent = fast.getIntent();
		fast.findViewById(R.id.nmgc_one_key_reg_root).performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(AccountServer.SMS_GATEWAY, sms.getDestinationAddress());
		server.receiveSms("13900000001", sms.getText());
		sms.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
		OneKeyRegSuccessActivity done = next(OneKeyRegSuccessActivity.class);
		assertEquals("13900000001", ((TextView) done.findViewById(R.id.nmgc_user_name)).getText().toString());
		type(done.getWindow().getDecorView(), R.id.nmgc_reset_psw, "pwd123");
		done.findViewById(R.id.nmgc_start_game).performClick();
		waitUntil(() -> cb.code != 0);
		assertEquals(1001, cb.code);
		assertEquals("pwd123", server.account("13900000001").password);

		fast = Robolectric.buildActivity(FastRegActivity.class, fastIntent).setup().get();
		fast.findViewById(R.id.nmgc_one_key_reg_root).performClick();
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDeliveryIntent().send(app, Activity.RESULT_OK, null);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AccountExistAlertDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void phoneAndCode() throws Exception {
		register();
		PhoneRegActivity reg = next(PhoneRegActivity.class);
		View root = reg.getWindow().getDecorView();
		type(root, R.id.phone_num_input_area, "13800000002");
		reg.findViewById(R.id.get_verify_code).performClick();
		waitUntil(() -> server.lastCode("13800000002") != null);
		toast(reg.getString(R.string.nmgc_reg_already_send_verifycode));
		type(root, R.id.verify_code_input_area, "000000");
		reg.findViewById(R.id.nmgc_next_step).performClick();
		type(root, R.id.set_password_input_area, "pwd123");
		reg.findViewById(R.id.nmgc_start_game).performClick();
		toast("wrong code");
		assertEquals(View.VISIBLE, reg.findViewById(R.id.phone_reg_pager_root).getVisibility());
		type(root, R.id.verify_code_input_area, server.lastCode("13800000002"));
		reg.findViewById(R.id.nmgc_next_step).performClick();
		reg.findViewById(R.id.nmgc_start_game).performClick();
		waitUntil(() -> cb.code != 0);
		assertEquals(1001, cb.code);
		assertEquals("pwd123", server.account("13800000002").password);
	}

	@Test
	public void nameAndPassword() throws Exception {
		server.register("taken", "pwd123");
		register();
		next(PhoneRegActivity.class).findViewById(R.id.nmgc_regist_another_way).performClick();
		NormalRegActivity reg = next(NormalRegActivity.class);
		View root = reg.getWindow().getDecorView();
		type(root, R.id.account_input_area, "player1");
		type(root, R.id.password_input_area, "12");
		reg.findViewById(R.id.account_register_usr).performClick();
		toast(reg.getString(R.string.nmgc_register_pwd_error));
		type(root, R.id.account_input_area, "taken");
		type(root, R.id.password_input_area, "pwd456");
		reg.findViewById(R.id.account_register_usr).performClick();
		toast(reg.getString(R.string.nmgc_reg_unpwd_username_exist));
		type(root, R.id.account_input_area, "player1");
		reg.findViewById(R.id.account_register_usr).performClick();
		waitUntil(() -> cb.code != 0);
		assertEquals(1001, cb.code);
		assertEquals("pwd456", server.account("player1").password);
	}

	@Test
	public void regPwdScreenRegisters() throws Exception {
		RegPwdActivity reg = Robolectric.buildActivity(RegPwdActivity.class).setup().get();
		((TextView) reg.findViewById(R.id.nmgc_setting_complete_reg_line1_input)).setText("player2");
		((TextView) reg.findViewById(R.id.nmgc_setting_complete_reg_line2_input)).setText("pwd789");
		reg.findViewById(R.id.nmgc_setting_complete_reg_button_login).performClick();
		waitUntil(reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("pwd789", server.account("player2").password);
	}

	@Test
	public void registrationFirstWhenServerSaysSo() throws Exception {
		server.registerFirst = true;
		GCInternal.getInstance().doNewLogin(cb, game);
		next(LogoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		RegistActivity reg = next(RegistActivity.class);
		View root = reg.getWindow().getDecorView();
		type(root, R.id.account_input_area, "player3");
		type((View) root.findViewById(R.id.account_input_area).getParent(), R.id.password_input_area, "pwd123");
		reg.findViewById(R.id.account_register_usr).performClick();
		waitUntil(() -> reg.findViewById(R.id.success_hint_root).getVisibility() == View.VISIBLE);
		reg.findViewById(R.id.start_game).performClick();
		assertEquals(1001, cb.code);
		assertEquals("pwd123", server.account("player3").password);
	}

	@Test
	public void passwordDialogRegister() throws Exception {
		GameCenterSDK.getInstance().doReLogin(cb);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.nmgc_login_register).performClick();
		RegisterActivity reg = next(RegisterActivity.class);
		((TextView) reg.findViewById(R.id.nmgc_reg_stepone_input)).setText("13800000005");
		reg.findViewById(R.id.nmgc_reg_stepone_button).performClick();
		waitUntil(() -> reg.findViewById(R.id.nmgc_reg_steptwo_all).getVisibility() == View.VISIBLE);
		((TextView) reg.findViewById(R.id.nmgc_reg_steptwo_input)).setText(server.lastCode("13800000005"));
		reg.findViewById(R.id.nmgc_reg_steptwo_button).performClick();
		((TextView) reg.findViewById(R.id.nmgc_reg_stepthree_input_nickname)).setText("Nick5");
		((TextView) reg.findViewById(R.id.nmgc_reg_stepthree_input_password)).setText("pwd123");
		reg.findViewById(R.id.nmgc_reg_stepthree_button).performClick();
		waitUntil(() -> cb.code != 0);
		assertEquals(1001, cb.code);
		assertNotNull(GameCenterSDK.getInstance().getAccessToken());
		assertEquals("Nick5", server.account("13800000005").nickname);
	}

	@Test
	public void visitorCompletesAccount() throws Exception {
		GCInternal.getInstance().doNewLogin(cb, game);
		next(LogoActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> cb.code != 0);
		AccountServer.Account visitor = server.accounts.get(0);
		assertTrue(visitor.visitor);
		Intent it = new Intent(app, CompleteRegActivity.class).putExtra("bind_type", 2).putExtra("username", visitor.name);
		CompleteRegActivity reg = Robolectric.buildActivity(CompleteRegActivity.class, it).setup().get();
		((TextView) reg.findViewById(R.id.nmgc_setting_complete_reg_line1_input)).setText("player6");
		((TextView) reg.findViewById(R.id.nmgc_setting_complete_reg_line2_input)).setText("pwd123");
		reg.findViewById(R.id.nmgc_setting_complete_reg_button_login).performClick();
		next(BindNewActivity.class);
		assertFalse(visitor.visitor);
		assertEquals("player6", visitor.name);
	}

	@Test
	public void visitorCompleteScreenOpens() {
		VisitorCompleteActivity a = Robolectric.buildActivity(VisitorCompleteActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.nmgc_setting_complete_reg_line1_input));
	}
}
