/*
 * Fetches the current user's message count on a background worker and reports it through the API
 * callback. onBeforeRun applies the shared common check. onRun reads the access token from the
 * SDK, asks the account agent for the count, and packs the parsed JSON reply into a success or
 * failure Bundle. onHandleResult then turns that Bundle into onSuccess or onFailure. Every failure
 * Bundle built here carries both "rltCode" and "rltMsg" as strings rather than the base class's
 * int error code.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.os.Bundle;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMsgCountBusiness extends HttpRequestBusiness {
    
    public GetMsgCountBusiness(ApiCallback callback, ApiManager mApiManager,Activity activity) {
        super(callback, mApiManager,activity);
    }
    
    @Override
    protected boolean onBeforeRun() {
        return onCommonBefore();
    }
    
    @Override
    protected Bundle onRun() {
        String rltCode = "";
        String rltMsg = "";
        String num = "";
        Bundle oKBundle = getOKBundle();
        Bundle FailBundle = getFailBundle();

        try {
            // The token comes from the SDK singleton, not from the account service that the base
            // class getAccessToken reads.
            String data= GameCenterSDK.getInstance().doGetAccessToken();
            AccessToken accessToken = new AccessToken(data);
            String rlt = AccountAgent.getInstance().getUserMsgCount(getContext(),accessToken);
            try {
                JSONObject json = new JSONObject(rlt);
                rltCode = json.getString("resultCode");
                // Only resultCode "1001" counts as success. Any other code goes to the failure
                // Bundle along with the server's message, and a missing msgNum or resultMsg key
                // throws JSONException into the catch below.
                if ("1001".equalsIgnoreCase(rltCode)) {
                    num = json.getString("msgNum");
                    rltMsg = json.getString("resultMsg");
                    oKBundle.putString("num", num);
                    oKBundle.putString("rltCode", rltCode);
                    oKBundle.putString("rltMsg", rltMsg);
                    return oKBundle;
                } else {
                    rltMsg = json.getString("resultMsg");
                    FailBundle.putString("rltCode", rltCode);
                    FailBundle.putString("rltMsg", rltMsg);
                    return FailBundle;
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
                FailBundle.putString("rltMsg", "return type error,not json");
                // 1009 marks a reply that could not be parsed as JSON. It is stored as a string so
                // onHandleResult can parse it the same way as the server codes.
                FailBundle.putString("rltCode", String.valueOf(1009));
                return FailBundle;
            }
        } catch (NearMeException e) {
            e.printStackTrace();
            // The exception is mapped to a numeric code twice, once to look up the message text
            // and once for the code itself.
            FailBundle.putString("rltMsg", Util.getStringByCode(Util.changeCauseToCode(e)));
            FailBundle.putString("rltCode", String.valueOf(Util.changeCauseToCode(e)));
            return FailBundle;
        }
    }
    
    @Override
    protected void onHandleResult(Bundle b) {
        if (isBundleOk(b)) {
            // The success code is fixed at 1001, the only resultCode onRun accepts.
            onSuccess(b.getString("num"), 1001);
        } else {
            // This parses the string code that onRun stored, so the server's resultCode has to be
            // numeric text.
            onFailure(b.getString("rltMsg"), Integer.parseInt(b.getString("rltCode")));
        }
    }
}
