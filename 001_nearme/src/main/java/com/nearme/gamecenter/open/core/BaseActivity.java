/*
 * Gives the game-center screens a shared window setup and a shared "leave?" prompt. onCreate hides
 * the title bar, goes fullscreen unless noFullScreen is set, and locks the orientation according
 * to GameCenterSettings.isOritationPort. out() shows a two-button MyAlertDialog and passes each
 * click to mOuterCallback, which subclasses assign.
 */
package com.nearme.gamecenter.open.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.view.MyAlertDialog;

public class BaseActivity extends Activity {
	protected Context mContext;
	
	/**
	 * This is read only inside onCreate, so a subclass must set it before super.onCreate runs, for
	 * example in a field initializer.
	 */
	protected boolean noFullScreen = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;		
		// A window feature must be requested before any content view is set, so subclasses call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		if (!noFullScreen) {			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏
		}
		
		if (GameCenterSettings.isOritationPort) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	/**
	 * When this is null, either button in the out() dialog only dismisses the dialog.
	 */
	protected OuterCallback mOuterCallback = null;
	
	protected TextView mAlertLeftBtn;
	protected TextView mAlertRightBtn;
	protected TextView mAlertTitle;
	protected void out() {
		final MyAlertDialog ad = new MyAlertDialog(this, 
				getString(R.string.nmgc_reg_out), 
				MyAlertDialog.TYPE_TWO);
		// The dialog is shown before its views are looked up and relabelled.
		ad.show();
		mAlertLeftBtn = (TextView) ad.findViewById(R.id.nmgc_alert_left);
		mAlertLeftBtn.setText(getString(R.string.nmgc_reg_shi));
		mAlertRightBtn = (TextView) ad.findViewById(R.id.nmgc_alert_right);
		mAlertRightBtn.setText(getString(R.string.nmgc_reg_fou));
		mAlertTitle = (TextView) ad.findViewById(R.id.nmgc_alert_title);
		mAlertTitle.setText(getString(R.string.nmgc_reg_cancelreg));
		// Each button dismisses the dialog before calling the callback, so the callback can finish
		// the activity or open another dialog.
		mAlertLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ad.dismiss();
				if (mOuterCallback != null) {
					mOuterCallback.onLeftClick();
				}
			}
		});
		mAlertRightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ad.dismiss();
				if (mOuterCallback != null) {
					mOuterCallback.onRightClick();
				}
			}
		});
	}
	
	public interface OuterCallback {
		void onLeftClick();
		
		void onRightClick();
	}
}
