/*
 * Stand-in for the outside NearMe WAP pay SDK's recharge screen, written from the project's callers: it
 * returns RESULT_OK with the "RechargeResult" that NearMeRecharge put in its intent.
 */
package com.nearme.wappay;

import android.app.Activity;
import android.os.Bundle;

public class RechargeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
