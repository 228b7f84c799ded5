/*
 * Shows the one-key login screen and lets a caller react to Back presses. onCreate sets only the
 * layout and leaves outside-touch behaviour as the theme and defaults make it. A callback
 * registered through the setter runs before the default Back handling, which still cancels the
 * dialog if it is cancelable.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.dialog.BaseDialog;

public class OneKeyDialog extends BaseDialog {
    
    
    private boolean needBackPressCallback = false;
    
    private BackPressCallback mBackPressCallback = null;
    

    public OneKeyDialog(Context context) {
        super(context, R.style.nmgc_common_dialog);
    }

    public OneKeyDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nmgc_onekey_login);
        setUpViews();
    }
    
    private void setUpViews(){
        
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
     * Enables the hook permanently; a later null argument silences it through the null check.
     */
    public void setmBackPressCallback(BackPressCallback mBackPressCallback) {
        needBackPressCallback = true;
        this.mBackPressCallback = mBackPressCallback;
    }
}
