/*
 * Pays for an NDou product through the account agent and maps the server's text reply onto
 * callback codes. The product must be set through setProductInfo before onExcute, and a missing
 * product fails at once with 1006 so no request is queued. onRun sends the token and product on
 * the worker and stores the reply string, and onHandleResult picks the result code from that
 * string.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.os.Bundle;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.NDouProductInfo;
import com.nearme.oauth.open.AccountAgent;

public class NDOUPaymentBusiness extends PaymentBusiness {
    /**
     * Must be non-null when onExcute runs, and setProductInfo returns this for chaining.
     */
    private NDouProductInfo productInfo;

    public NDouProductInfo getProductInfo() {
        return productInfo;
    }
    
    public NDOUPaymentBusiness  setProductInfo(NDouProductInfo productInfo) {
        this.productInfo = productInfo;
        return this;
    }
    
    public NDOUPaymentBusiness(ApiCallback callback, ApiManager mApiManager, Activity activity) {
        super(callback, mApiManager, activity);
    }

    @Override
    protected boolean onBeforeRun() {
        if (onCommonBefore()) {
            // This check runs only after the common pre-check passes, so a failing common check
            // reports first.
            if (getProductInfo() == null) {
                onFailure("product can not be null", 1006);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Bundle onRun() {
        try {
            String result = "";
                result = AccountAgent.getInstance().requestNDouPayment(getContext(),getAccessToken(),productInfo);
            Bundle b = getOKBundle();
            b.putString("data", result);
            return b;
        } catch (NearMeException e) {
            e.printStackTrace();
            return getFailureBundle(Util.changeCauseToCode(e));
        }
    }

    @Override
    protected void onHandleResult(Bundle b) {
        if (isBundleOk(b)) {
            String content = b.getString("data");
            // Replies are matched ignoring case. "OK" gives success 1001, "ADD_ERROR" gives 1004,
            // "USER_INTEGRAL_NOT_ENOUGH" gives 5001, "ORDER_REPEAT_ERROR_CODE" gives 5002, and any
            // other text also falls to 1004.
            if (content.equalsIgnoreCase("OK")) {// 支付完成
                int code = 1001;
                onSuccess(Util.getStringByCode(code), code);
            }
            else if (content.equalsIgnoreCase("ADD_ERROR")) {// 出现加币失败的问题
                int code = 1004;
                onFailure(Util.getStringByCode(code), code);
            } else if (content.equalsIgnoreCase("USER_INTEGRAL_NOT_ENOUGH")) {// 用户一币币不足
                int code = 5001;
                onFailure(Util.getStringByCode(code), code);
            } else if (content.equalsIgnoreCase("ORDER_REPEAT_ERROR_CODE")) {// 重复订单号
                int code = 5002;
                onFailure(Util.getStringByCode(code), code);
            }
            else {
                int code = 1004;
                onFailure(Util.getStringByCode(code), code);
            }
        } else {
            // Request failures arrive here with the code mapped from the NearMeException.
            int code = b.getInt(RESULT_ERROR_CODE);
            onFailure(Util.getStringByCode(code), code);
        }
    }

}
