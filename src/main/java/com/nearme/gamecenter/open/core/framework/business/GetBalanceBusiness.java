/*
 * Requests the user's balance from the account agent on the worker, using the base class token. On
 * success the returned string is reported unchanged with code 1001. A NearMeException becomes a
 * failure Bundle holding only a numeric code, and onHandleResult derives the message text from
 * that code through Util.getStringByCode.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.os.Bundle;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.open.AccountAgent;

public class GetBalanceBusiness extends HttpRequestBusiness {
    
    public GetBalanceBusiness(ApiCallback mCallbackHelper, ApiManager manager,Activity activity) {
        super(mCallbackHelper, manager,activity);
    }
    
    @Override
    protected boolean onBeforeRun() {
        return onCommonBefore();
    }
    
    @Override
    protected Bundle onRun() {
        try {
            // getAccessToken returns null when no token is stored or the stored one fails to
            // parse. The value is passed to the agent as-is either way.
            String balance = AccountAgent.getInstance().getUserBalance(getContext(),getAccessToken());
            Bundle b = getOKBundle();
            b.putString("data", balance);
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
            int code = b.getInt(RESULT_ERROR_CODE);
            onFailure(Util.getStringByCode(code), code);
        }
    }
    

}
