/*
 * Shows the first upgrade prompt for a visitor, which cannot be cancelled. Upgrading opens
 * VisitorLocalUpgradeDia, and declining opens VisitorUpgradeDiaThirdConfirm. Both get the handler
 * given to the constructor, so the eventual cancel or decline message (what 6 or 7) reaches the
 * same receiver whichever path the user takes.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.util.GetResource;

/**
 * 游客升级按钮窗体
 * 
 */
public class visitorUpgradeThirdDia extends BaseDialog{

	//不需要升级，呼出UPDIAL
	private TextView notToUpgradeBtn;
	//升级UPDIAL
	private TextView goUpgradeBtn;
	private Handler mHandler;
	
	public visitorUpgradeThirdDia(Context context, int theme,Handler handler) {
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
		 mHandler = handler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Neither the back key nor an outside touch closes this prompt, so the user must pick one
		// of the two buttons.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(GetResource.getLayoutResource("nmgc_visitor_upgrade_dialog_third"));
		initView();
	}
	
	/**
	 * init控件
	 */
	private void initView() {
		goUpgradeBtn = (TextView) findViewById(GetResource.getIdResource("nmgc_upgrade_visitor"));
		notToUpgradeBtn = (TextView) findViewById(GetResource.getIdResource("nmgc_not_to_upgrade"));
		goUpgradeBtn.setOnClickListener(OCL);
		notToUpgradeBtn.setOnClickListener(OCL);
	}
	
	/**
	 * 点击事件
	 */
	private View.OnClickListener OCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//升级
			if(v.getId() == GetResource.getIdResource("nmgc_upgrade_visitor")){  
				// This dialog closes before the next one is shown, so only one prompt is on screen
				// at a time.
				dismiss();
				onLocalUpgrade();
			}
			//呼出不升级确认窗
			if(v.getId() == GetResource.getIdResource("nmgc_not_to_upgrade")) { 
				dismiss();
				onNotToUpGrade(mContext);
			}
		}
	};
	
	/**
	 * 点击不升级
	 * @param context
	 */
	private void onNotToUpGrade(Context context) {
		// The confirmation dialog, not this one, sends message 6 if the user declines again.
		VisitorUpgradeDiaThirdConfirm visitorUpgradeDiaConfirm = new VisitorUpgradeDiaThirdConfirm(context, 0,mHandler);
		visitorUpgradeDiaConfirm.show();
	}
	
	/**
	 * 升级
	 */
	private void onLocalUpgrade() {
		// The same handler is passed on, so a back-key cancel in the local upgrade dialog reaches
		// this dialog's receiver.
		VisitorLocalUpgradeDia vstLoacalUpgrDia = new VisitorLocalUpgradeDia(mContext, 0,mHandler);
		vstLoacalUpgrDia.show();
	}
}
