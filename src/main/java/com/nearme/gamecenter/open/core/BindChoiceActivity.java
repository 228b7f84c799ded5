/*
 * Lets the user choose between phone and mail binding and forwards to the matching bind screen,
 * closing itself once a choice is made. For phone binding, the current account's status chooses
 * the screen: a "Visitor" account opens BindActivity, any other status opens BindNewActivity. A
 * receiver for the bind_choice_ok broadcast lets another screen close this one, and it reports
 * callbackOk first when mApiId is nonzero.
 */
package com.nearme.gamecenter.open.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.framework.AccountManager;

public class BindChoiceActivity extends BaseActivity {
    
    private ViewGroup mBindPhoneRoot;
    private ViewGroup mBindMailRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nmgc_bind_choice);
        setUpViews();
        initBroadcast();
    }
    
    private void setUpViews() {
        mBindPhoneRoot = (ViewGroup) findViewById(R.id.nmgc_bind_choice_bindphone_root);
        mBindMailRoot = (ViewGroup) findViewById(R.id.nmgc_bind_choice_bindmail_root);
        mBindMailRoot.setOnClickListener(OCL);
        mBindPhoneRoot.setOnClickListener(OCL);
    }
    
    /**
     * Registered here and unregistered in onDestroy; the two calls must stay paired, since
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private void initBroadcast() {
        IntentFilter itfFilter = new IntentFilter("com.nearme.gamecenter.open.bind_choice_ok");
        registerReceiver(mOkReceiver, itfFilter);
    }
    
    private BroadcastReceiver mOkReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the action even though the filter accepts only this one, so other actions
            // are ignored.
            if (intent.getAction().equals("com.nearme.gamecenter.open.bind_choice_ok")) {
                if (mApiId != 0) {
                    callbackOk();
                }
                BindChoiceActivity.this.finish();
            }
        }
    };
    
    private View.OnClickListener OCL = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.nmgc_bind_choice_bindphone_root) {
                AccountManager.AccountInfo accountInfo = mAccountManager.getCurrentLoginAccount(); 
                // The status is compared without regard to case, so "visitor" also routes to
                // BindActivity.
                if (accountInfo.getStatus().equalsIgnoreCase("Visitor")) {
                    Intent it = new Intent(mContext, BindActivity.class);
                    // Each forwarded intent goes through insertId before it starts.
                    insertId(it);
                    startActivity(it);
                } else {
                    Intent it = new Intent(mContext, BindNewActivity.class);
                    insertId(it);
                    startActivity(it);
                }
                // This screen finishes right after starting the bind screen, so going back from
                // there does not return here.
                finish();
            } else if (v.getId() == R.id.nmgc_bind_choice_bindmail_root) {
                Intent it = new Intent(mContext, BindMailActivity.class);
                insertId(it);
                startActivity(it);
                finish();
            }
        }
    };
    
    @Override
    public void onBackPressed() {
        if (mApiId != 0) {
            callbackOk();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters after super.onDestroy, releasing the receiver added in onCreate.
        unregisterReceiver(mOkReceiver);
    }

}
