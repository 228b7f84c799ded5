/*
 * Runs a recharge flow and, when the recharge reports success, performs the Kebi payment through
 * NormalKebiPayment and reports the outcome to the API manager. onCreate reads the PayInfo from
 * the intent and starts a recharge at once when TAG_AUTO_CHARGE is set. The recharge result comes
 * back in onActivityResult with request code 1 and is routed to triggerOk or triggerFailure.
 * Subclasses override those two methods to change what success and failure do.
 */
package com.nearme.gamecenter.open.core;

import android.content.Intent;
import android.os.Bundle;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.core.framework.ApiBusiness;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.framework.business.NormalKebiPayment;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.wappay.AppInfo;
import com.nearme.wappay.NearMeRecharge;
import com.nearme.wappay.NearMeRechargeResult;
import com.nearme.wappay.RechargeRequestModel;
import com.oppo.common.EnvConstants;

/**
 * 文华币直接支付界面
 * <p>
 * <p>
 * 提供自动调用充值接口功能
 */
public class KebiRealPayActivity extends BaseActivity {

	/**
	 * 所需要充值的数目对象
	 */
	protected PayInfo mPayInfo;

	/**
	 * 不同实例间的静态公用标记，避免重复弹出充值界面
	 */
	protected static boolean sHasShowKebiCharge = false;

	/**
	 * 要充值的信息，自传递
	 */
	public static final String TAG_PAY_INFO = "TAG_PAY_INFO";

	/**
	 * 是否自动充值
	 */
	public static final String TAG_AUTO_CHARGE = "TAG_AUTO_CHARGE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPayInfo = (PayInfo) getIntent().getParcelableExtra(TAG_PAY_INFO);
		if (getIntent().getBooleanExtra(TAG_AUTO_CHARGE, false)) {
			callKebiCharge(mPayInfo.getAmount() / 100.0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1) {
			// The flag is cleared for request code 1 whatever the result code, so a cancelled
			// recharge still allows a new one.
			sHasShowKebiCharge = false;
		}
		// Only request code 1 with RESULT_OK is handled here.
		if (resultCode == RESULT_OK && requestCode == 1) {

			try {
				NearMeRechargeResult nmrr = data.getParcelableExtra("RechargeResult");
				if (nmrr == null) {
					triggerFailure();
					return;
				}
				
				// Only result code "1001" counts as success; any other code, a missing result
				// extra, or an exception such as from null data goes to triggerFailure.
				if (nmrr.getResultCode().equals("1001")) {
					triggerOk(mPayInfo);
				} else {
					triggerFailure();
				}
			} catch (Exception e) {
				triggerFailure();
				return;
			}
		}
	}

	protected void triggerOk(PayInfo payInfo) {
		// Both outcomes finish the activity; success goes through callbackOk, and failure forwards
		// the code the payment returned.
		ApiCallback apiCallback = new ApiCallback() {

			@Override
			public void onSuccess(String content, int code) {
				finish();
				callbackOk();
			}

			@Override
			public void onFailure(String content, int code) {
				finish();
				mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
			}
		};

		ApiBusiness apiBusiness = NormalKebiPayment.createNKP(apiCallback, mApiManager, payInfo, this);
		apiBusiness.executeSelf();
	}

	protected void callKebiCharge(double amount) {

		// The static flag is shared across instances, so a second recharge is not launched while
		// one is showing. It is cleared when the recharge's result arrives in onActivityResult.
		if (sHasShowKebiCharge) {
			return;
		}

		sHasShowKebiCharge = true;

		// The recharge library's static AppInfo fields are written before each recharge, choosing
		// the debug or release values by EnvConstants.DEBUG.
		AppInfo.NOTIFY_URL = "";
		if (EnvConstants.DEBUG) {
			AppInfo.PARTNER_ID = "YOUR_DEBUG_PARTNER_ID";
			AppInfo.RSA_PRIVATE_KEY = "YOUR_DEBUG_RSA_PRIVATE_KEY";
		} else {
			AppInfo.PARTNER_ID = "YOUR_PARTNER_ID";
			AppInfo.RSA_PRIVATE_KEY = "YOUR_RSA_PRIVATE_KEY";
		}
		
		String appKey = GCInternal.getInstance().getmGameCenterSettings().app_key;
		
		// The amount is sent as its string form, so 0.83 becomes "0.83" and 1.0 becomes "1.0"; the
		// token pair comes from the current login account.
		RechargeRequestModel re = new RechargeRequestModel(mAccountManager.getCurrentLoginAccount().getTokenKey(),
				mAccountManager.getCurrentLoginAccount().getTokenSecret(), amount + "", "-1", appKey);
		
		NearMeRecharge nmr = new NearMeRecharge(this);
		
		nmr.recharge(re, GameCenterSettings.isOritationPort);

	}

	protected void triggerFailure() {
		// The default failure path reports code 4001 and closes the activity.
		int code = 4001;
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		int code = 1008;
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
	}

}
