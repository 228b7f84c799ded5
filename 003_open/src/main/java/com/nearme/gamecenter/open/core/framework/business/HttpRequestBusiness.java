/*
 * Template for API calls that do blocking network work. onExcute first checks the callback and
 * runs onBeforeRun on the calling thread. It then runs onRun and onAfterRun on the GCContext
 * executor. The resulting Bundle is posted back through a Handler, so onHandleResult runs on the
 * thread that called onExcute. Results travel as Bundles tagged under RESULT_TAG as success or
 * failure, with an optional error code. Helper methods build these Bundles and read access tokens
 * from the account service.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.framework.ApiBusiness;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.oauth.model.AccessToken;

public abstract class HttpRequestBusiness extends ApiBusiness {
    protected static final String RESULT_TAG = "result";
    protected static final String RESULT_VALUE_SUCCESS = "success";
    protected static final String RESULT_VALUE_FAILURE = "failure";
    protected static final String RESULT_ERROR_CODE = "error_code";

    public HttpRequestBusiness(ApiCallback callback, ApiManager mApiManager, Activity activity) {
        super(callback, mApiManager, activity);
    }

    protected Bundle mRequestInfo;

    /**
     * Returns this so the call can be chained after a constructor.
     */
    public HttpRequestBusiness setRequestInfo(Bundle b) {
        mRequestInfo = b;
        return this;
    }

    /**
     * When this returns false, nothing else runs and this class delivers no result.
     */
    protected abstract boolean onBeforeRun();

    protected abstract Bundle onRun();
    
    protected void onAfterRun(){};

    protected abstract void onHandleResult(Bundle b);

    @Override
    public final void onExcute() {
        // The exception propagates to ApiManager.excuteApi, which catches it and reports failure
        // 1004 while the call is still registered.
        if (mCallbackHelper == null) {
            throw new RuntimeException("ApiCallback can not be null");
        }
        if (onBeforeRun()) {
            // A Handler built with no arguments binds to the calling thread's Looper. onExcute
            // therefore needs a thread with a Looper, and onHandleResult runs back on that thread.
            Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    onHandleResult(msg.getData());
                }
            };
            Runnable runnable = new Runnable() {
                public void run() {
                    // onRun must return a Bundle that contains RESULT_TAG, because isBundleOk
                    // dereferences that value.
                    Bundle b = onRun();
                    // onAfterRun runs on the worker thread after onRun and before the result is
                    // posted.
                    onAfterRun();
                    Message message = handler.obtainMessage();
                    message.setData(b);
                    message.sendToTarget();
                }
            };
            getGCContext().getExecutorService().execute(runnable);
        }
    }

    protected Bundle getOKBundle() {
        Bundle b = new Bundle();
        b.putString(RESULT_TAG, RESULT_VALUE_SUCCESS);
        return b;
    }

    /**
     * Carries no error code; subclasses add their own keys, such as rltCode or RESULT_ERROR_CODE.
     */
    protected Bundle getFailBundle() {
        Bundle b = new Bundle();
        b.putString(RESULT_TAG, RESULT_VALUE_FAILURE);     
        return b;
    }
    
    protected Bundle getFailureBundle(int error_code) {
        Bundle b = new Bundle();
        b.putString(RESULT_TAG, RESULT_VALUE_FAILURE);
        b.putInt(RESULT_ERROR_CODE, error_code);
        return b;
    }

    /**
     * Returns null when the stored token string is empty or AccessToken rejects it, so callers
     * must handle null.
     */
    protected final AccessToken getAccessToken() {
        AccountManager accountManager = (AccountManager) getGCContext().getService(
                GCContext.ACCOUNT_SERVICE);
        String at = accountManager.getRequestTokenString();

        if (!TextUtils.isEmpty(at))
            try {
                return new AccessToken(at);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        else
            return null;
    }

    protected final AccessToken getAccessToken4CP() {
        AccountManager accountManager = (AccountManager) getGCContext().getService(
                GCContext.ACCOUNT_SERVICE);
        String at = accountManager.getRequestTokenString4CP();
        if (!TextUtils.isEmpty(at)) {
            try {
                return new AccessToken(at);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }

    /**
     * Throws a NullPointerException if RESULT_TAG is absent, which is why every result bundle
     * starts from one of the builders above.
     */
    protected boolean isBundleOk(Bundle b) {
        return b.getString(RESULT_TAG).equals(RESULT_VALUE_SUCCESS);
    }

}
