package com.nearme.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.SdkTestSupport;
import com.nearme.gamecenter.open.core.view.OneKeyCompleteDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example game under Robolectric against the stand-in server, answers the nickname
 * dialog as a new player would, and prints what the game logged:
 * mvn -B test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class RunExample extends SdkTestSupport {

	/** The example game inits the SDK itself. */
	@Override
	protected void startGame() {
	}

	@Test
	public void run() throws Exception {
		// Makes binding the game centre service fail, as on a phone without that app, so doLogin
		// takes the local login path.
		shadowOf(app).declareActionUnbindable("com.nearme.gamecenter.aidl.IRemoteService"); // no game centre app
		Robolectric.buildActivity(GameActivity.class).setup();
		boolean asked = false, done = false;
		// At most 1000 rounds with a 10 ms sleep each, so at least 10 s of waiting, ending early
		// once doGetUserInfo has logged.
		for (int i = 0; i < 1000 && !done; i++) {
			// Worker threads post their results to the main looper, which Robolectric keeps paused
			// until idle() runs them.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// Answered once only; the asked flag stops a second click on the same dialog in later
			// rounds.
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
		assertTrue(done);
	}
}
