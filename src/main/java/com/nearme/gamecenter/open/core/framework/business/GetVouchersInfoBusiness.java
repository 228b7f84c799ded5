/*
 * Posts the caller's extendInfo to the vouchers-info request for the logged-in user and reports
 * the server's JSON reply. onRun reads the current account's uid and sends it with the token, then
 * checks the reply's numeric resultCode. Codes 1001 and 1004 both count as success and pass on the
 * whole reply text with that code. Any other code, a non-JSON reply or a NearMeException becomes a
 * failure Bundle with an int code and a server or localized message, which onHandleResult forwards
 * unchanged.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.os.Bundle;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.open.AccountAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVouchersInfoBusiness extends HttpRequestBusiness {
    /**
     * Caller-supplied text handed unchanged to postInfo.
     */
    private String extendInfo;

    public GetVouchersInfoBusiness(ApiCallback callback, ApiManager mApiManager, String extendInfo, Activity activity) {
        super(callback, mApiManager, activity);
        this.extendInfo = extendInfo;
    }

    @Override
    protected boolean onBeforeRun() {
        return onCommonBefore();
    }

    @Override
    protected Bundle onRun() {
        Bundle okBundle = getOKBundle();
        Bundle failBundle = getFailBundle();
        try {
            AccountManager mAccountManager = (AccountManager) getGCContext().getService(GCContext.ACCOUNT_SERVICE);
            String usrIdStr = mAccountManager.getCurrentLoginAccount().getUid();
            // The uid must parse as an int because postInfo takes it as a number, so "12345"
            // becomes 12345.
            int usrId = Integer.parseInt(usrIdStr);
            String postInfoRlt = AccountAgent.getInstance().postInfo(getContext(), getAccessToken(), extendInfo, "URL_REQUEST_VOUCHERS_INFO", usrId);
            try {
                JSONObject rltInJson = new JSONObject(postInfoRlt);
                // getInt reads a numeric resultCode and it is turned into text for the literal
                // comparisons below, so 1004 becomes "1004".
                String rltCode = String.valueOf(rltInJson.getInt("resultCode"));
                String rltMsg = rltInJson.getString("resultMsg");
                if ("1001".equalsIgnoreCase(rltCode) || "1004".equalsIgnoreCase(rltCode)) {
                    // The code is kept so onHandleResult can report 1004 to onSuccess as distinct
                    // from 1001.
                    okBundle.putInt("rltCode", Integer.parseInt(rltCode));
                    okBundle.putString("data", postInfoRlt);
                    return okBundle;
                } else {
                    failBundle.putInt(RESULT_ERROR_CODE, Integer.parseInt(rltCode));
                    failBundle.putString("rltMsg", rltMsg);
                    return failBundle;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // 1009 marks an unparsable reply and is paired with the localized not_json text.
                failBundle.putInt(RESULT_ERROR_CODE, 1009);
                failBundle.putString("rltMsg", getContext().getString(GetResource.getStringResource("not_json")));
                return failBundle;
            }
        } catch (NearMeException e) {
            e.printStackTrace();
            failBundle.putInt(RESULT_ERROR_CODE, Util.changeCauseToCode(e));
            failBundle.putString("rltMsg", getContext().getString(GetResource.getStringResource("on_run_exception")));
            return failBundle;
        }
    }

    @Override
    protected void onHandleResult(Bundle b) {
        if (isBundleOk(b)) {
            onSuccess(b.getString("data"), b.getInt("rltCode"));
        } else {
            int code = b.getInt(RESULT_ERROR_CODE);
            String rltMsg = b.getString("rltMsg");
            onFailure(rltMsg, code);
        }
    }

}
