package com.nearme.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.view.OneKeyCompleteDialog;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.standin.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example game under Robolectric against the stand-in server, answers the nickname
 * dialog as a new player would, and prints what the game logged:
 * mvn -B test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		AccountServer server = AccountServer.start();
		URLProvider.LOCAL_SERVER = server.url();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		shadowOf(app).declareActionUnbindable("com.nearme.gamecenter.aidl.IRemoteService"); // no game centre app
		Robolectric.buildActivity(GameActivity.class).setup();
		boolean asked = false, done = false;
		for (int i = 0; i < 1000 && !done; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (!asked && d instanceof OneKeyCompleteDialog && d.isShowing()) {
				((EditText) d.findViewById(R.id.nmgc_onekey_complete_input)).setText("Player1");
				d.findViewById(R.id.nmgc_onekey_complete_ok).performClick();
				asked = true;
			}
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
				done |= item.msg.startsWith("doGetUserInfo");
			}
			Thread.sleep(10);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameActivity.TAG)) {
			System.out.println(item.msg);
		}
		server.stop();
		assertTrue(done);
	}
}
