/*
 * Keeps a registry of running API calls, keyed by each call object's hashCode, starts them, and
 * routes their completion back to the caller. excuteApi registers a call and then starts it. The
 * object-based trigger methods hand the result to the call's callback helper and then drop the
 * registry entry. The id-based ones look up the entry and pass the result to the call's own
 * onSuccess or onFailure. When a LoginBusiness or NewReloginBusiness finishes, GCInternal's
 * appStart runs on both success and failure, and showWelcome runs on success only.
 */
package com.nearme.gamecenter.open.core.framework;

import com.nearme.gamecenter.open.core.framework.business.LoginBusiness;
import com.nearme.gamecenter.open.core.framework.business.NewReloginBusiness;
import com.nearme.gamecenter.open.core.util.Logger;
import com.nearme.gamecenter.open.core.util.Util;

import java.util.HashMap;

public class ApiManager extends GCContextWrapper {

    public static final String TAG_API_ID = "api_id";

    public ApiManager(GCContext mGContext) {
        super(mGContext);
    }

    /**
     * Keyed by hashCode, so two distinct calls with equal hash codes would overwrite each other.
     * containsValue scans every value using equals.
     */
    private HashMap<Integer, ApiBusiness> mApiList = new HashMap<Integer, ApiBusiness>();

    public void excuteApi(ApiBusiness apiBusiness) {
        // The same object cannot be started again while it is still registered. Only the
        // object-based triggers remove it.
        if (mApiList.containsValue(apiBusiness))
            throw new RuntimeException("apibusiness can not be the same object");
        // Registered before onExcute, so a completion reported during onExcute can already find
        // the entry.
        mApiList.put(apiBusiness.hashCode(), apiBusiness);
        try {
            apiBusiness.onExcute();
        } catch (Exception e) {
            Logger.error("Api call occur a error while executing : " + e.getMessage());
            e.printStackTrace();
            // A failure is reported only if the call is still registered. If onExcute had already
            // completed it and removed the entry, this avoids a second callback.
            if (mApiList.containsValue(apiBusiness)) {
                apiBusiness.onFailure(Util.getStringByCode(1004), 1004);
            }
        }
    }

    public void triggerSuccess(ApiBusiness apiBusiness, String content, int code) {
        if (mApiList.containsValue(apiBusiness)) {
            apiBusiness.mCallbackHelper.onSuccess(content, code);
            if (apiBusiness instanceof LoginBusiness || apiBusiness instanceof NewReloginBusiness) {
                GCInternal.getInstance().appStart();
                GCInternal.getInstance().showWelcome();
            }
            // Removal comes after the callback. A second trigger for the same call then reaches
            // the exception below.
            mApiList.remove(apiBusiness.hashCode());
            return;
        }
        throw new RuntimeException("api not exist while call back");
    }

    public void triggerFailure(ApiBusiness apiBusiness, String content, int code) {
        if (mApiList.containsValue(apiBusiness)) {
            if (apiBusiness.mCallbackHelper != null) {
                apiBusiness.mCallbackHelper.onFailure(content, code);
            }
            if (apiBusiness instanceof LoginBusiness || apiBusiness instanceof NewReloginBusiness) {
                GCInternal.getInstance().appStart();
            }
            mApiList.remove(apiBusiness.hashCode());
            return;
        }
        throw new RuntimeException("api not exist while call back");
    }

    /**
     * The id is the hashCode used as the map key. Unknown ids are ignored without error.
     */
    public void triggerFailure(int apiId, String content, int code) {
        ApiBusiness ap = mApiList.get(apiId);
        if (ap != null) {
            ap.onFailure(content, code);
        }
    }

    public void triggerSuccess(int apiId, String content, int code) {
        ApiBusiness ap = mApiList.get(apiId);
        if (ap != null) {
            ap.onSuccess(content, code);
        }
    }

}
