/*
 * Runs a coin payment and reports its outcome through the API callback. onBeforeRun checks the
 * common preconditions and opens a loading dialog. onRun reads the user's balance, then sends
 * either a voucher payment (FixedPayInfo or RatePayInfo) or a normal payment, and stores the raw
 * reply under "data" in an OK bundle. onHandleResult closes the dialog and turns that reply into
 * onSuccess or onFailure. A short balance is signalled by putting the localized "not enough"
 * string in "data"; onHandleResult matches the same resource and calls onKebiNotEnough, which
 * opens a recharge screen by default or fails with 3001 in the createNKP variant.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.FixedPayInfo;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.api.RatePayInfo;
import com.nearme.gamecenter.open.core.KebiRealPayActivity;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalKebiPayment extends PaymentBusiness {
	private PayInfo mPayInfo;
	
	public NormalKebiPayment(ApiCallback callbackHelper,
			ApiManager apiManager, PayInfo payInfo, Activity activity) {
		super(callbackHelper, apiManager, activity);
		this.mPayInfo=payInfo;
	}

	@Override
	protected boolean onBeforeRun() {
		if(!onCommonBefore()){
			return false;
		}
		// The dialog stored here is closed in onHandleResult, so the result handler must run for
		// every request that passes onCommonBefore.
		showLoading(mActivity); 
		return true;
	}

	@Override
	protected Bundle onRun() {
		try {
			// The balance is fetched on both branches, but only the normal-payment branch below
			// compares against it.
			String balanceStr=AccountAgent.getInstance().getUserBalance(getContext(), this.getAccessToken());
			double vcBalance=0;//虚拟币余额
			try {
			    JSONObject jsonRlt= new JSONObject(balanceStr);
			    // If the reply is not JSON, vcBalance stays 0, so any positive normal-payment
			    // amount is then treated as a short balance.
			    vcBalance=Double.parseDouble(jsonRlt.getString("gameBalance"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String json = "";
			if ((mPayInfo instanceof FixedPayInfo)
					|| (mPayInfo instanceof RatePayInfo)){
				//固定充值,或者比例充值
				json=AccountAgent.getInstance().requestKeBiVoucherPayment(getContext(),
						this.getAccessToken(), getAccountParams(mPayInfo, getContext()));
			}else{
				// Example: a balance of 5.0 against an amount of 10 takes this branch, and no
				// payment request is sent.
				if (vcBalance<mPayInfo.getAmount()){
					//余额不足
					json=getContext().getString(GetResource.getStringResource("nmgc_user_balance_not_enough"));
				}else{
					//正常支付
					json = AccountAgent.getInstance().requestKeBiPayment(getContext(),
							this.getAccessToken(), getAccountParams(mPayInfo, getContext()));
				}
				
			}
			// Even a server-side rejection goes out in an OK bundle; its resultCode is only
			// examined in onHandleResult.
			Bundle okBundle = getOKBundle();
			okBundle.putString("data", json);
			return okBundle;
		} catch (NearMeException e) {
            e.printStackTrace();
            // Only NearMeException produces a failure bundle here; its cause is mapped to an SDK
            // result code.
            return getFailureBundle(Util.changeCauseToCode(e));
		}
	}
	
	/**
	 * Builds the parameter list shared by requestKeBiVoucherPayment and requestKeBiPayment from
	 * the pay info, device and app settings.
	 */
	public static AccountParams getAccountParams(PayInfo payInfo, Context context){
		PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure pi stays null, and appVersion is sent as an empty string below.
            e.printStackTrace();
        }
		AccountParams ap = new AccountParams();
        ap.add("imei",  Util.getPhoneImei(context));
        ap.add("mobile", "");
        ap.add("partnerOrder", payInfo.getOrder());
        ap.add("price", payInfo.getAmount() + "");
        ap.add("productName", payInfo.getProductName());
        ap.add("productDesc", payInfo.getProductDesc());
        ap.add("count", "1");
        // The app key is sent twice, as "source" here and as "appKey" further down.
        ap.add("source", GCInternal.getInstance().getGameCenterSettings().app_key);
        ap.add("appPackage", context.getPackageName());
        ap.add("appVersion", (pi != null) ? (pi.versionCode + "") : "");
        ap.add("callBackUrl", payInfo.getCallbackUrl());
        ap.add("paymentType", "1");
        ap.add("channelId", com.nearme.oauth.util.Util.getChannel(context));
        ap.add("ver", "1.6.7");
        ap.add("attach", payInfo.getAttach());
        ap.add("appKey", GCInternal.getInstance().getGameCenterSettings().app_key);
        ap.add("appSecrect", "");
        ap.add("model", Build.MODEL);
        // The three voucher fields are stringified with String.valueOf, so they are always present
        // even when unset in the pay info.
        ap.add("voucherId", String.valueOf(payInfo.getVoucherId()));		//游戏代金劵的id，来自于api接口上的参数
        ap.add("voucherType", String.valueOf(payInfo.getVoucherType()));	//游戏代金劵的充值/消费规则，来自于api接口的参数
        ap.add("voucherCount", String.valueOf(payInfo.getVoucherCount()));	//充值/消费的代金劵张数
		return ap;
	}

	@Override
	protected void onHandleResult(Bundle b) {
		// Dismissed first so the dialog closes on every outcome, including failure bundles.
		dismissLoading();
		if(isBundleOk(b)){
			//请求成功
			String resultStr=b.getString("data");
			// This matches the exact text onRun stores for a short balance; a server reply equal
			// to that text would take the same path.
			if(resultStr.equalsIgnoreCase(getContext().getString(GetResource.getStringResource("nmgc_user_balance_not_enough")))){
				//余额不足
				onKebiNotEnough();
			}else{
				//正常返回
				// A reply that is not JSON or has no resultCode fails with 1009.
				String rltCode="1009";
				String rltMsg="";
				try {
				    JSONObject jsonRlt= new JSONObject(resultStr);
				    rltCode=jsonRlt.getString("resultCode");
				    rltMsg=jsonRlt.getString("resultMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(rltCode.equalsIgnoreCase("1001")){
					int code=1001;
					// The message shown is the SDK's own text for 1001, not the server's
					// resultMsg.
					onSuccess(Util.getStringByCode(code),code);
				}else{
					// A non-numeric resultCode makes parseInt throw here.
					int code=Integer.parseInt(rltCode);
					onFailure(rltMsg,code);
				}
				
			}
		}else{
			// Failure bundles come from onRun's NearMeException path and carry only a code, so the
			// message is looked up from that code.
			int code=b.getInt(RESULT_ERROR_CODE);
			onFailure(Util.getStringByCode(code),code); 
		}
	}
	
	/**
	 * Overridable hook for a short balance; by default it opens KebiRealPayActivity with the pay
	 * info, this object's hashCode as the API id, and auto-charge enabled.
	 */
	protected void onKebiNotEnough(){
		Intent it=new Intent();
		it.setClass(getContext(), KebiRealPayActivity.class);
		it.putExtra("TAG_PAY_INFO", mPayInfo);
		it.putExtra(ApiManager.TAG_API_ID,hashCode());
		it.putExtra("TAG_AUTO_CHARGE", true);
		mActivity.startActivity(it);
	}
	
	/**
	 * Factory for a variant that never opens the recharge screen; a short balance becomes failure
	 * 3001 instead.
	 */
	public static NormalKebiPayment createNKP(ApiCallback callbackHelper,
			ApiManager apiManager, PayInfo payInfo, Activity activity){
		return new NormalKebiPayment(callbackHelper, apiManager, payInfo, activity){
			@Override
			protected void onKebiNotEnough(){
				int code=3001;
				onFailure(Util.getStringByCode(code),code);
			}
		};
	}

}
