/*
 * Pays in two stages. In the first stage, onBeforeRun shows a loading view and registers a
 * receiver for "nearme.pay.response". onRun then sends the order parameters to obtain signed pay
 * parameters. onHandleResult hides the loading view and, on result code 1001, builds a PayRequest
 * and starts a PayTask. In the second stage, the receiver parses the pay response broadcast and
 * turns code 1001 into success and anything else into failure. The onSuccess and onFailure
 * overrides unregister the receiver before passing on, so each outcome that reaches them also
 * detaches the listener.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.core.account.AccountHelper;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.platform.opensdk.pay.PayRequest;
import com.nearme.platform.opensdk.pay.PayResponse;
import com.nearme.platform.opensdk.pay.PayTask;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class KebiPayBusiness extends PaymentBusiness {

    /**
     * Supplies the order, amount, product, attach, callback URL and voucher data for both the
     * server request and the PayRequest.
     */
    private PayInfo mPayInfo;

    public KebiPayBusiness(ApiCallback mCallbackHelper, ApiManager manager, PayInfo payInfo,
            Activity activity) {
        super(mCallbackHelper, manager, activity);
        mPayInfo = payInfo;
    }

    /**
     * Lives from onBeforeRun until the first call to onSuccess or onFailure.
     */
    protected BroadcastReceiver mPayBroadcastReceiver;

    @Override
    protected boolean onBeforeRun() {
        // The loading view and receiver are set up only when the common checks pass. If they fail,
        // nothing is registered and nothing needs cleanup.
        if (onCommonBefore()) {
            showLoading(mActivity);
            // Registered before the request is sent, so the receiver is already listening when the
            // pay response broadcast comes.
            regPayReceiver();
            return true;
        } else
            return false;
    }

    private void regPayReceiver() {
        mPayBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("nearme.pay.response")) {
                        String response = intent.getStringExtra("response");
                        PayResponse payResponse = PayResponse.parse(response);
                        if (payResponse != null) {
                            // Only 1001 counts as a paid order; it shows the server message as a
                            // long toast before reporting success.
                            if (payResponse.mErrorCode == 1001) {
                                Toast.makeText(mActivity, payResponse.mMsg, Toast.LENGTH_LONG)
                                        .show();
                                onSuccess(payResponse.mMsg, payResponse.mErrorCode);
                            } else {
                                onFailure(payResponse.mMsg, payResponse.mErrorCode);
                            }
                        } else {
                            // A response that cannot be parsed is reported as code 4001.
                            int code = 4001;
                            onFailure(Util.getStringByCode(code), code);
                        }

                    }
                }

            }

        };
        // From API 33 a receiver can be registered with RECEIVER_NOT_EXPORTED, which keeps other
        // apps from delivering this action to it.
        if (Build.VERSION.SDK_INT >= 33) {
            mActivity.registerReceiver(mPayBroadcastReceiver, new IntentFilter(
                    "nearme.pay.response"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(mPayBroadcastReceiver, new IntentFilter(
                    "nearme.pay.response"));
        }
    }

    /**
     * Exceptions are swallowed, so unregistering a receiver that is not registered is ignored.
     * Both onSuccess and onFailure can therefore call this without tracking state.
     */
    protected void unRegPayReceiver() {
        try {
            mActivity.unregisterReceiver(mPayBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the parameters for the order request. appVersion falls back to an empty string when
     * the package lookup fails.
     */
    public AccountParams getAccountParams(PayInfo payInfo, Context context) {
        // 获取版本号
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        AccountParams ap = new AccountParams();
        // 设备IMIE码
        ap.add("imei", Util.getPhoneImei(context));
        ap.add("mobile", "");
        ap.add("partnerOrder", payInfo.getOrder());
        // The amount is sent as is, while createPayReqParam divides it by 100 for the PayRequest.
        ap.add("price", payInfo.getAmount() + "");
        ap.add("productName", payInfo.getProductName());
        ap.add("productDesc", payInfo.getProductDesc());
        ap.add("count", "1");
        ap.add("source", GCInternal.getInstance().getGameCenterSettings().app_key);
        ap.add("appPackage", context.getPackageName());
        ap.add("appVersion", pi != null ? (pi.versionCode + "") : "");
        ap.add("callBackUrl", payInfo.getCallbackUrl());
        ap.add("paymentType", "1");
        ap.add("channelId", com.nearme.oauth.util.Util.getChannel(context));
        ap.add("ver", "1.7.4");
        ap.add("attach", payInfo.getAttach());
        ap.add("appKey", GCInternal.getInstance().getGameCenterSettings().app_key);
        ap.add("appSecrect", "");
        ap.add("model", Build.MODEL);
        // 代金券参数
        ap.add("voucherId", String.valueOf(payInfo.getVoucherId()));
        ap.add("voucherType", String.valueOf(payInfo.getVoucherType()));
        ap.add("voucherCount", String.valueOf(payInfo.getVoucherCount()));
        // role
        ap.add("subId", mAccountManager.getCurrentLoginRoleInfo().getRoleid());
        return ap;

    }

    private PayRequest createPayReqParam(String partnerOder, String reqSign, String reCallUrl,
            String partnerId, String channelId, String source) {
        PayRequest payRequest = new PayRequest();

        // For example, amount 1234 becomes "12.34" and then 12.34f, and 5 becomes ".05" and then
        // 0.05f. Locale.US symbols keep the decimal point a dot, so Float.valueOf can parse the
        // text in any default locale.
        float amount = (float) mPayInfo.getAmount();
        DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
        float payAmount = Float.valueOf(df.format(amount / 100).toString());

        payRequest.mAmount = payAmount;
        payRequest.mAppVersion = "1.7.4";
        // Null or empty channel and source values are sent as empty strings.
        payRequest.mChannelId = TextUtils.isEmpty(channelId) ? "" : channelId;
        payRequest.mCurrencyName = "可币";
        payRequest.mExchangeRatio = 1;
        payRequest.mPartnerId = partnerId;
        payRequest.mProductDesc = mPayInfo.getProductDesc();
        payRequest.mProductName = mPayInfo.getProductName();
        payRequest.mPackageName = mActivity.getPackageName();
        payRequest.mAttach = mPayInfo.getAttach();
        payRequest.mSource = TextUtils.isEmpty(source) ? "" : source;
        payRequest.mCount = 1;
        payRequest.mType = 1;
        payRequest.mAppKey = GCInternal.getInstance().getGameCenterSettings().app_key;
        payRequest.mPartnerOrder = partnerOder;
        payRequest.mSign = reqSign;
        payRequest.mNotifyUrl = reCallUrl;
        // The token comes from the current login account, so a logged-in account is required here.
        payRequest.mToken = mAccountManager.getCurrentLoginAccount().getTokenKey();
        payRequest.mChargeLimit = 0.01f;
        payRequest.mEnv = URLProvider.SERVER_MODEL - 1;
        return payRequest;
    }

    @Override
    protected Bundle onRun() {
        try {
            String result = "";
            // Runs on the worker thread; a NearMeException becomes a failure bundle with a mapped
            // code.
            result = AccountAgent.getInstance().requestKeBiVoucherPayParams(getContext(),
                    AccountHelper.getAccessToken(), getAccountParams(mPayInfo, getContext()));
            Bundle b = getOKBundle();
            b.putString("data", result);
            return b;
        } catch (NearMeException e) {
            e.printStackTrace();
            Bundle b = getFailureBundle(Util.changeCauseToCode(e));
            return b;
        }
    }

    @Override
    protected void onHandleResult(Bundle b) {
        // Hidden before branching, so every outcome of the request removes the loading view.
        dismissLoading();
        if (isBundleOk(b)) {
            String data = b.getString("data");
            String rltMsg = "";
            try {
                JSONObject json = new JSONObject(data);
                int rltCode = json.getInt("resultCode");
                rltMsg = json.getString("resultMsg");
                // On 1001 all six fields (order, sign, recallBack, partnerId, channelId, source)
                // are required. A missing one throws a JSONException, which leads to
                // onFailure("result not json", 0).
                if (rltCode == 1001) {
                    int code = 1001;
                    JSONObject paramInfo = new JSONObject();
                    paramInfo.put("order", json.getString("order"));
                    paramInfo.put("sign", json.getString("sign"));
                    paramInfo.put("recallBack", json.getString("recallBack"));
                    paramInfo.put("partnerId", json.getString("partnerId"));
                    paramInfo.put("channelId", json.getString("channelId"));
                    paramInfo.put("source", json.getString("source"));
                    reqToPay(json.getString("order"), json.getString("sign"),
                            json.getString("recallBack"), json.getString("partnerId"),
                            json.getString("channelId"), json.getString("source"));
                } else {
                    // Any other server code goes to the caller with the server's message, and the
                    // receiver is unregistered through the override.
                    onFailure(rltMsg, rltCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFailure("result not json", 0);
            }
        } else {
            int code = b.getInt(RESULT_ERROR_CODE);
            onFailure(Util.getStringByCode(code), code);
        }
    }

    private void reqToPay(String order, String sign, String recallBack, String partnerId,
            String channelId, String source) {
        PayRequest mRequest = createPayReqParam(order, sign, recallBack, partnerId, channelId, source);

        // Starts the pay flow; its result comes back later as the broadcast handled by the
        // receiver.
        PayTask payTask = new PayTask(mActivity, mRequest, 1002);
        payTask.pay();
    }

    @Override
    public void onFailure(String content, int code) {
        // Unregisters before reporting, so the receiver is already detached when the callback
        // runs.
        unRegPayReceiver();
        super.onFailure(content, code);
    }

    @Override
    public void onSuccess(String content, int code) {
        // The same cleanup runs on success, so the receiver ends up unregistered whichever way
        // onSuccess or onFailure is reached.
        unRegPayReceiver();
        super.onSuccess(content, code);
    }
}
