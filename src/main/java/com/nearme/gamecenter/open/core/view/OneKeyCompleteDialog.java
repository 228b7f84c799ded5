/*
 * Shows the one-key completion screen, which ignores taps outside it, and lets a caller hook Back
 * presses. The caller registers a callback through the setter; onBackPressed invokes it and then
 * falls through to the normal dialog handling, so Back still closes the dialog if it is
 * cancelable.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.dialog.BaseDialog;

public class OneKeyCompleteDialog extends BaseDialog {
    
    /**
     * Set once by the setter and never cleared, so removing the hook means passing null, which the
     * null check below then skips.
     */
    private boolean needBackPressCallback = false;
    
    private BackPressCallback mBackPressCallback = null;
    

    public OneKeyCompleteDialog(Context context) {
        super(context, R.style.nmgc_common_dialog);
    }
    
    public OneKeyCompleteDialog(Context context, int theme) {
        super(context, theme);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nmgc_onekey_complete);
        setCanceledOnTouchOutside(false);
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
    
    public void setmBackPressCallback(BackPressCallback mBackPressCallback) {
        needBackPressCallback = true;
        this.mBackPressCallback = mBackPressCallback;
    }
}
