/*
 * Opens the fixed-amount Kebi pay screen for a given FixedPayInfo instead of making a request
 * itself, and runs no pre-check before doing so. The intent carries the pay info and this object's
 * hashCode under ApiManager.TAG_API_ID.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.content.Intent;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.FixedPayInfo;
import com.nearme.gamecenter.open.core.KebiFixedPayActivity;
import com.nearme.gamecenter.open.core.framework.ApiBusiness;
import com.nearme.gamecenter.open.core.framework.ApiManager;

public class FixedKebiPayment extends ApiBusiness {
    
    private FixedPayInfo payInfo;
    
    public FixedKebiPayment(ApiCallback callback, ApiManager mApiManager,FixedPayInfo payInfo,Activity activity) {
        super(callback, mApiManager,activity);
        this.payInfo = payInfo;
    }
    
    public void onExcute() {
        Intent it = new Intent();
        it.setClass(getContext(), KebiFixedPayActivity.class);
        it.putExtra("TAG_PAY_INFO",payInfo);
        it.putExtra(ApiManager.TAG_API_ID, hashCode());
        mActivity.startActivity(it);
    }
 
}
