/*
 * Requests the user's unread message count on the worker thread. Unlike the other calls, it stores
 * the result code as a String under rltCode in both bundles. onHandleResult parses that code back
 * to an int for failures and reports the "num" string with code 1001 on success.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.os.Bundle;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.account.AccountHelper;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.open.AccountAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMsgCountBusiness extends HttpRequestBusiness {

    public GetMsgCountBusiness(ApiCallback callback, ApiManager mApiManager, Activity activity) {
        super(callback, mApiManager, activity);
    }

    @Override
    protected boolean onBeforeRun() {
        return onCommonBefore();
    }

    @Override
    protected Bundle onRun() {
        Bundle oKBundle = getOKBundle();
        // Both bundles are built before the request, and each path fills and returns one of them.
        Bundle FailBundle = getFailBundle();
        try {    
            String rlt = AccountAgent.getInstance().getUserMsgCount(getContext(),
                    AccountHelper.getAccessToken());
            try {
                JSONObject json = new JSONObject(rlt);
                // Read as a string and compared with "1001", so a numeric JSON value is taken in
                // its string form.
                String rltCode = json.getString("resultCode");
                if ("1001".equalsIgnoreCase(rltCode)) {
                    // msgNum and resultMsg are required only on success. If either is missing, the
                    // JSON branch below handles it.
                    String num = json.getString("msgNum");
                    String rltMsg = json.getString("resultMsg");
                    oKBundle.putString("num", num); 
                    oKBundle.putString("rltCode", rltCode);
                    oKBundle.putString("rltMsg", rltMsg);
                    return oKBundle;                    
                } else {
                    String rltMsg = json.getString("resultMsg");
                    FailBundle.putString("rltCode", rltCode);
                    FailBundle.putString("rltMsg", rltMsg);
                    return FailBundle;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                FailBundle.putString("rltMsg", "return type error,not json");
                // 1009 marks a reply that is not JSON, stored as text to match the other paths.
                FailBundle.putString("rltCode", String.valueOf(1009));
                return FailBundle;
            }                   
        } catch (NearMeException e) {
            e.printStackTrace();
            // The code is derived twice from the same exception, so the message and the code
            // agree.
            FailBundle.putString("rltMsg", Util.getStringByCode(Util.changeCauseToCode(e)));
            FailBundle.putString("rltCode", String.valueOf(Util.changeCauseToCode(e)));
            return FailBundle;
        }
    }
    
    @Override
    protected void onHandleResult(Bundle b) {
        // For example, a reply with resultCode "1001" and msgNum "3" gives onSuccess("3", 1001).
        if (isBundleOk(b)) 
            onSuccess(b.getString("num"), 1001);
        else
            onFailure(b.getString("rltMsg"), Integer.parseInt(b.getString("rltCode")));
    }

}
