/*
 * Shows the quick-login layout and lets a caller observe Back presses. The callback registered
 * through the setter runs first, then the default dialog handling cancels the dialog if it is
 * cancelable. Outside-touch behaviour is not set here.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.dialog.BaseDialog;

public class QuickLoginDialog extends BaseDialog {
	
	private boolean needBackPressCallback = false;
	
	private BackPressCallback mBackPressCallback = null;
	

	public QuickLoginDialog(Context context) {
		super(context, R.style.nmgc_common_dialog);
	}

	public QuickLoginDialog(Context context, int theme) {
        super(context, theme);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nmgc_new_quick_login);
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
