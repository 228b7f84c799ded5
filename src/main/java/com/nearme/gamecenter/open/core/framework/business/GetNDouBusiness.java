/*
 * Requests the user's NDou value the same way the balance request does. onRun calls the account
 * agent with the stored token on the worker thread and wraps either the returned string under
 * "data" or the mapped exception code. onHandleResult turns the result into onSuccess with 1001 or
 * onFailure with that code's text.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.os.Bundle;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.open.AccountAgent;

public class GetNDouBusiness extends HttpRequestBusiness {
    public GetNDouBusiness(ApiCallback callback, ApiManager mApiManager, Activity activity) {
        super(callback, mApiManager, activity);
    }
    
    @Override
    protected boolean onBeforeRun() {
        // Passes the common pre-check result straight through, and false stops onExcute from
        // queuing any work.
        if (onCommonBefore())
            return true;
        else
            return false;
    }
    
    @Override
    protected Bundle onRun() {
        try {
            String nDou = AccountAgent.getInstance().getUserNDou(getContext(),getAccessToken());
            Bundle b = getOKBundle();
            b.putString("data", nDou);
            return b;
        } catch (NearMeException e) {
            e.printStackTrace();
            return getFailureBundle(Util.changeCauseToCode(e));
        }
    }
    
    @Override
    protected void onHandleResult(Bundle b) {
        if (isBundleOk(b)) {
            onSuccess(b.getString("data"), 1001);
        } else {
            // Failure Bundles here come only from getFailureBundle, so the int code is always
            // present.
            int code = b.getInt(RESULT_ERROR_CODE);
            onFailure(Util.getStringByCode(code), code);
        }
    }
}
