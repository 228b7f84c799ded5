/*
 * Opens the Kebi charge screen once the common pre-check passes, tagging the intent with this
 * object's hashCode under ApiManager.TAG_API_ID. If onCommonBefore returns false, nothing is
 * started and no callback is made here.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.content.Intent;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.KebiChargeActivity;
import com.nearme.gamecenter.open.core.framework.ApiBusiness;
import com.nearme.gamecenter.open.core.framework.ApiManager;

public class KebiChargeBusiness extends ApiBusiness {
    
    public KebiChargeBusiness(ApiCallback mCallbackHelper, ApiManager manager,Activity activity) {
        super(mCallbackHelper, manager,activity);
    }
    
    public void onExcute() {
        if(onCommonBefore()) {
        Intent it = new Intent(mActivity, KebiChargeActivity.class);
        it.putExtra(ApiManager.TAG_API_ID, hashCode());
        mActivity.startActivity(it);
        }
    }
 
}
