/*
 * Creates a fixed one-unit purchase order with the account service and then launches the payment
 * flow for it. onRun builds the ProductInfo, keeps it in a field and asks for an order.
 * onHandleResult parses the reply and, when the order is not marked fail, passes it with that same
 * ProductInfo to callCharge, which fills the payment request from the reply's callback URL, order
 * and sign. The payment handler maps the returned status to success, failure or an order check,
 * and the progress indicator shown in onBeforeRun is removed in callCharge and in the onSuccess
 * and onFailure overrides.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.ProductInfo;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.model.Configuration;
import com.nearme.gamecenter.open.core.util.JsonParser;
import com.nearme.gamecenter.open.core.util.PayResult;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.wappay.AppInfo;
import com.nearme.wappay.NearMePay;
import com.nearme.wappay.PayExtraInfo;
import com.nearme.wappay.Product;
import com.nearme.wappay.RequestModel;

import java.util.Random;

import org.json.JSONObject;

/**
 * 基本交易服务，预创建交易并调起支付
 */
public class NBAOChargeBusiness extends PaymentBusiness {

    /**
     * Sent as the string "0" in the first field of PayExtraInfo.
     */
    private static final int CURRENT_PAY_TYPE = 0;

    private String callbackUrl;

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public NBAOChargeBusiness(ApiCallback callback, ApiManager mApiManager) {
        super(callback, mApiManager);
    }

    // 请求的原始产品信息
    private ProductInfo productInfo;

    @Override
    protected boolean onBeforeRun() {
        // The progress indicator is shown only when the shared checks pass, so a rejected call
        // never puts it on screen.
        if (onCommonBefore()) {
            showIsHanding();
            return true;
        }
        return false;
    }

    @Override
    protected Bundle onRun() {
        // The product is fixed at amount 1.00 and count 1; the order id text is the current
        // milliseconds plus a random value from 1 to 10000, so 5000 ms with nextInt returning 40
        // gives "5041". It is saved in the field because callCharge needs it after the order reply
        // arrives.
        productInfo = new ProductInfo(1.00, "", callbackUrl, ""
                + (System.currentTimeMillis() + (new Random().nextInt(10000) + 1)),
                "游戏中心虚拟货币", "N宝", 1, 1);
        try {
            String orders = AccountAgent.getInstance().requestCreateOrder(
                    getGCContext().getAndroidContext(),
                    new AccessToken(mAccountManager.getRequestTokenString()),
                    Util.convertProductInfo(productInfo), "1",
                    GCInternal.getInstance().getmPackageName());
            Bundle b = new Bundle();
            b.putString("data", orders);
            return b;
        } catch (NearMeException e) {
            e.printStackTrace();
        }

        // A failed request returns null, which onHandleResult reports as code 1003.
        return null;
    }

    @Override
    public void onFailure(String content, int code) {
        dismissHanding();
        super.onFailure(content, code);
    }

    @Override
    public void onSuccess(String content, int code) {
        dismissHanding();
        super.onSuccess(content, code);
    }

    // 处理下单结果，成功则开始充值
    @Override
    protected void onHandleResult(Bundle data) {
        if (data == null) {
            int code = 1003;
            onFailure(Util.getStringByCode(code), code);
            return;
        }
        String content = data.getString("data");
        if (content != null) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                // A missing "order" key throws, and the catch below reports that with the same
                // 1003 code.
                if (!jsonObject.getString("order").equalsIgnoreCase("fail")) {
                    callCharge(content, productInfo);
                } else {
                    int code = 1003;
                    onFailure(Util.getStringByCode(code), code);
                }
            } catch (Exception e) {
                int code = 1003;
                onFailure(Util.getStringByCode(code), code);
            }

        } else {
            int code = 1003;
            onFailure(Util.getStringByCode(code), code);
        }

    }

    // 开始执行充值
    private void callCharge(String orderContent, ProductInfo productInfo) {
        // 隐藏充值提示进度条
        dismissHanding();
        // The progress indicator is hidden before the payment screen starts.
        try {
            JSONObject base = new JSONObject(orderContent);
            String callback = base.getString("callBackUrl");
            String order = base.getString("order");
            String sign = base.getString("sign");

            // These are static fields, so the values set here also apply to any later payment in
            // the same process.
            AppInfo.NOTIFY_URL = callback;
            AppInfo.PARTNER_ID = Configuration.PAY_CODE;
            final Product pro = new Product(order, productInfo.getProductName(),
                    productInfo.getProductDesc(), productInfo.getAmount() + "");
            PayExtraInfo payInfo = new PayExtraInfo(
                    CURRENT_PAY_TYPE + "",
                    getAccessToken().getToken(),
                    getAccessToken().getSecret(),
                    "",
                    "", "");

            // The sign from the order reply is attached to the request unchanged.
            final RequestModel requestModel = new RequestModel(getContext(), pro, payInfo,
                    Util.getChannel(getContext()));
            requestModel.setSign(sign);
            NearMePay nearMePay = new NearMePay(getContext());
            nearMePay.pay(requestModel, GameCenterSettings.isOritationPort, new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    try {
                        super.handleMessage(msg);
                        String response = (String) msg.obj;
                        PayResult pr = JsonParser.getPayResult(response);
                        String pay_result = pr.pay_status;
                        // Status 8888 reports success with 1001 and 8001 reports failure with
                        // 4001; any other status leads to checkOrder with the order id instead of
                        // a direct answer.
                        if (pay_result.equalsIgnoreCase("8888")) {
                            int code = 1001;
                            onSuccess(Util.getStringByCode(code), code);
                        } else if (pay_result.equalsIgnoreCase("8001")) {
                            int code = 4001;
                            onFailure(Util.getStringByCode(code), code);
                        } else {
                            checkOrder(order);
                        }

                    } catch (Exception e) {
                        // A null or unparsable response, or a missing status, also ends as 4001.
                        int code = 4001;
                        onFailure(Util.getStringByCode(code), code);
                    }
                }
            });

        } catch (Exception e) {
            // Errors while reading the order reply or starting the payment are reported as 4001,
            // not the 1003 used for order creation.
            int code = 4001;
            onFailure(Util.getStringByCode(code), code);
        }

    }

}
