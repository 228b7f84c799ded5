/*
 * Shows a login form that stays open when the user taps outside it and can notify a caller when
 * Back is pressed. onCreate sets the layout and then caches the account, password, confirm and
 * register views; nothing in this class attaches listeners to them or reads them. Back presses run
 * the registered callback first and then the normal dialog handling.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.dialog.BaseDialog;

public class LoginDialog extends BaseDialog {
    
    private TextView mAccount;
    private TextView mPassword;
    private TextView mOk;
    private TextView mRegister;
    
    /**
     * Turns true on the first setter call and is never reset; the null check in onBackPressed
     * still covers a null callback passed to the setter.
     */
    private boolean needBackPressCallback = false;
    
    private BackPressCallback mBackPressCallback = null;
    

    public LoginDialog(Context context) {
        super(context, R.style.nmgc_common_dialog);
    }

    public LoginDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nmgc_login);
        setCanceledOnTouchOutside(false);
        setUpViews();
    }
    
    /**
     * Runs after setContentView, so the ids resolve against the login layout; before onCreate
     * these fields are null.
     */
    private void setUpViews(){
        mAccount = (TextView)findViewById(R.id.nmgc_login_account);
        mPassword = (TextView)findViewById(R.id.nmgc_login_password);
        mOk = (TextView)findViewById(R.id.nmgc_login_ok);
        mRegister = (TextView)findViewById(R.id.nmgc_login_register);
    }
    
    @Override
    public void onBackPressed() {
        if (needBackPressCallback && mBackPressCallback != null) {
            mBackPressCallback.onBackPressed();
        }
        super.onBackPressed();
    }
    
    public interface BackPressCallback{
        void onBackPressed();
    }
    
    /**
     * Replaces any earlier callback; only one is kept.
     */
    public void setmBackPressCallback(BackPressCallback mBackPressCallback) {
        needBackPressCallback = true;
        this.mBackPressCallback = mBackPressCallback;
    }
}
