/*
 * Fetches the game-center user info, either through the CP-server call or through the normal
 * client call, and on success refreshes the cached current account before reporting. The choice is
 * fixed at construction by isInfo4CP, and the three-argument constructor leaves it false. onRun
 * runs on the worker and returns the raw info string, and onHandleResult runs back on the starting
 * thread.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.os.Bundle;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.account.AccountHelper;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.open.AccountAgent;

public class GetUserInfoBusiness extends HttpRequestBusiness {

    /**
     * When true, the CP-server call is used with AccountHelper's separate CP token instead of the
     * base class token.
     */
    boolean isInfo4CP;
    
    public GetUserInfoBusiness(ApiCallback mCallbackHelper, ApiManager manager,Activity activity) {
        super(mCallbackHelper, manager , activity);
    }

    public GetUserInfoBusiness(ApiCallback callback, ApiManager mApiManager, Activity activity,
            boolean is4CP) {
        super(callback, mApiManager, activity);
        isInfo4CP = is4CP;
    }
    
    @Override
    protected boolean onBeforeRun() {
        return onCommonBefore();
    }
    
    @Override
    protected Bundle onRun() {
        try {
            String gcUserInfo = "";
            if (isInfo4CP) {
                gcUserInfo = AccountAgent.getInstance().getGCUserInfo4CPServer(getContext(),
                        AccountHelper.getAccessToken4Cp());
            } else {
                gcUserInfo = AccountAgent.getInstance().getGCUserInfo(getContext(),getAccessToken());
            }
            Bundle b = getOKBundle();
            b.putString("data", gcUserInfo);
            return b;
        } catch (NearMeException e) {
            e.printStackTrace();
            return getFailureBundle(Util.changeCauseToCode(e));
        }
    }
    
    @Override
    protected void onHandleResult(Bundle b) {
        if (isBundleOk(b)) {
            AccountManager mAccountManager=(AccountManager) getGCContext().getService(GCContext.ACCOUNT_SERVICE);
            try {
                // The raw string is parsed into the framework package's AccountInfo, which is a
                // different type from the account package's manager. Any exception from parsing or
                // refreshing is only printed, so success is still reported with the same data.
                mAccountManager.refreshCurrentAccount(new com.nearme.gamecenter.open.core.framework.AccountManager.AccountInfo(b.getString("data")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            onSuccess(b.getString("data"), 1001);
        } else {
            int code = b.getInt(RESULT_ERROR_CODE);
            onFailure(Util.getStringByCode(code), code);
        }
    }
    
}
