/*
 * Sends changed user details to the account service for the current game and reports the returned
 * profile text to the caller. setUserInfo must be called before the business runs, because onRun
 * passes the stored UserInfo straight to AccountAgent. onRun packs the reply or a failure code
 * into a bundle, and onHandleResult turns that bundle into onSuccess with code 1001 or onFailure
 * with the code's message.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.os.Bundle;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.UserInfo;
import com.nearme.oauth.open.AccountAgent;

/**
 * 修改用户信息
 */
public class ModifyUserInfoBusiness extends HttpRequestBusiness {

    private UserInfo userInfo;

    public ModifyUserInfoBusiness(ApiCallback callback, ApiManager mApiManager) {
        super(callback, mApiManager);
    }

    @Override
    protected boolean onBeforeRun() {
        return onCommonBefore();
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ModifyUserInfoBusiness setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        return this;
    }

    @Override
    protected Bundle onRun() {
        try {

            String gcUserInfo = AccountAgent.getInstance().modifyUserInfoByGame(
                    getContext(), getAccessToken(), userInfo);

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
            onSuccess(b.getString("data"), 1001);
        } else {
            int code = b.getInt(RESULT_ERROR_CODE);
            onFailure(Util.getStringByCode(code), code);
        }
    }
}
