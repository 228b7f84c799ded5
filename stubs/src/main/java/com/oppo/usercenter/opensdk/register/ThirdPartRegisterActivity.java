/*
 * Stand-in for the user centre's registration screen (intent action
 * "com.oppo.usercenter.opensdk_register"), written from the project's callers (FastLoginDia). It
 * always answers "cancelled": it sends the caller's Messenger a cancelled registration (30001004)
 * and closes.
 */
package com.oppo.usercenter.opensdk.register;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.nearme.aidl.UserEntity;

public class ThirdPartRegisterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Messenger messenger = getIntent().getParcelableExtra("oppo.usecenter.intent.thirdpart_register_key");
		if (messenger != null) {
			try {
				messenger.send(Message.obtain(null, 0, new UserEntity(30001004, "register cancle", "", "")));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
