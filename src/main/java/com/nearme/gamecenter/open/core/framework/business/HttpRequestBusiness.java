/*
 * Base for requests that do blocking work off the caller's thread and report back on it. onExcute
 * requires a callback and calls onBeforeRun on the calling thread. Only if that returns true does
 * it run onRun and then onAfterRun on the context's executor, sending the resulting Bundle through
 * a Handler to onHandleResult. Subclasses mark the outcome under RESULT_TAG using getOKBundle,
 * getFailBundle or getFailureBundle, and isBundleOk reads it back. getAccessToken supplies the
 * stored request token for the calls.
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
    /**
     * This key holds RESULT_VALUE_SUCCESS or RESULT_VALUE_FAILURE. Every Bundle from onRun must
     * carry it, because isBundleOk calls equals on the stored value.
     */
    protected static final String RESULT_TAG = "result";
    protected static final String RESULT_VALUE_SUCCESS = "success";
    protected static final String RESULT_VALUE_FAILURE = "failure";
    /**
     * Int key for the numeric failure code that getFailureBundle sets.
     */
    protected static final String RESULT_ERROR_CODE = "error_code";
    
    
    
    public HttpRequestBusiness(ApiCallback callback, ApiManager mApiManager, Activity activity) {
        super(callback, mApiManager, activity);
    }

    public HttpRequestBusiness(ApiCallback callback, ApiManager mApiManager) {
        this(callback, mApiManager, null);
    }

    /**
     * Optional request data set through setRequestInfo, which returns this so calls can be
     * chained.
     */
    protected Bundle mRequestInfo;

    public HttpRequestBusiness setRequestInfo(Bundle b) {
        mRequestInfo = b;
        return this;
    }
    
    /**
     * Runs on the calling thread before anything is queued. Returning false cancels the request,
     * so an implementation that rejects its input must report onFailure itself.
     */
    protected abstract boolean onBeforeRun();
    
    /**
     * Runs on an executor thread, and the Bundle it returns becomes the data of the message
     * handled by onHandleResult.
     */
    protected abstract Bundle onRun();
    
    /**
     * Hook that runs on the worker after onRun and before the result is posted. It is empty by
     * default.
     */
    protected void onAfterRun() {
        
    }
    
    /**
     * Receives the Bundle from onRun on the thread whose Looper backs the Handler created in
     * onExcute.
     */
    protected abstract void onHandleResult(Bundle b);
    

    public final void onExcute() {
        if(mCallbackHelper==null)
            throw new RuntimeException("ApiCallback can not be null");
        if (onBeforeRun()) {
            // results are delivered back on the thread that started the request
            final Handler handler = new Handler() {
                // Overriding dispatchMessage routes every message here, bypassing handleMessage.
                public void dispatchMessage(Message msg) {
                    onHandleResult(msg.getData());
                }
            };
            Runnable runnable = new Runnable() {
                
                @Override
                public void run() {
                    Bundle b = onRun();
                    onAfterRun();
                    // The message targets the handler, so sendToTarget queues it on the starting
                    // thread's Looper.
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
    
    protected Bundle getFailBundle() {
        Bundle b = new Bundle();
        b.putString(RESULT_TAG, RESULT_VALUE_FAILURE);
        return b;
    }
    
    /**
     * Builds a failure Bundle that also records a code, so getFailureBundle(1009) gives
     * result=failure and error_code=1009.
     */
    protected Bundle getFailureBundle(int error_code) {
        Bundle b = new Bundle();
        b.putString(RESULT_TAG, RESULT_VALUE_FAILURE);
        b.putInt(RESULT_ERROR_CODE, error_code);
        return b;
    }
    
    /**
     * Returns null when the account service has no token string or the AccessToken constructor
     * throws. Such exceptions are printed, not rethrown.
     */
    protected final AccessToken getAccessToken() {
        AccountManager accountManager = (AccountManager) getGCContext().getService(GCContext.ACCOUNT_SERVICE);
        String at = accountManager.getRequestTokenString();
        if (!TextUtils.isEmpty(at)) {
            try {
                return new AccessToken(at);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    } 
    
    protected boolean isBundleOk(Bundle b) {
        return b.getString(RESULT_TAG).equals(RESULT_VALUE_SUCCESS);
    }

}
