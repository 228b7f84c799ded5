/*
 * Shows a second confirmation dialog after the visitor declines to upgrade, and names the current
 * UC user in a hint. Upgrading opens VisitorLocalUpgradeDia with the same handler. Declining sends
 * message 6 to that handler and closes the dialog. The "do not show again" checkbox writes its
 * state to a preference as soon as it changes.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.account.UcAccountHelper;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.SPUtil;

/**
 * 二次确认窗UPDIAL
 * 
 */
public class VisitorUpgradeDiaThirdConfirm extends BaseDialog{

	//不需要升级-后再次确认
	private TextView notToUpgradeBtn;
	//升级
	private TextView goUpgradeBtn;
	//强提示UC用户名
	private TextView setUserName;
	//不再弹窗
	private CheckBox mNotHint;
	//回调
	private Handler mHandler;
	
	public VisitorUpgradeDiaThirdConfirm(Context context, int theme,Handler handler) {
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
		mHandler = handler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(GetResource.getLayoutResource("nmgc_visitor_upgrade_dialog_third_confirm"));
		initView();
	}
	
	/**
	 * init
	 */
	private void initView() {
		goUpgradeBtn = (TextView) findViewById(GetResource.getIdResource("nmgc_upgrade_visitor"));
		setUserName = (TextView) findViewById(GetResource.getIdResource("nmgc_uc_username"));
		notToUpgradeBtn = (TextView) findViewById(GetResource.getIdResource("nmgc_not_to_upgrade"));
		//不再提示
		mNotHint = (CheckBox) findViewById(GetResource.getIdResource("nmgc_not_hint_again"));
		goUpgradeBtn.setOnClickListener(OCL);
		notToUpgradeBtn.setOnClickListener(OCL);
		// Every toggle is saved at once under "open.visitor_upgrade_tag", false as well as true,
		// so unchecking the box undoes an earlier check.
		mNotHint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SPUtil.getInstance().saveBooleanPreByTag("open.visitor_upgrade_tag", isChecked);
			}
		});
		String userName = UcAccountHelper.getUserName(mContext);
		// The hint string is a format string; the UC username fills its argument.
		setUserName.setText(mContext.getString(GetResource.getStringResource("nmgc_uclogin_not_upgrade_hint"),userName));
		setUserName.setVisibility(View.VISIBLE);
	}
	
	private View.OnClickListener OCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//升级
			if(v.getId() == GetResource.getIdResource("nmgc_upgrade_visitor")){  
				dismiss();
				onLocalUpgrade();
			}
			//确认不升级-退出
			if(v.getId() == GetResource.getIdResource("nmgc_not_to_upgrade")) {  
				// The message goes to mHandler's own target before the dialog closes. Code 6
				// matches what VisitorLocalUpgradeDia sends on back during a UC login.
				Message msg = mHandler.obtainMessage();
				msg.what = 6;
				msg.sendToTarget();
				dismiss();
			}
		}
	};
	
	/**
	 * 升级到本地账户
	 */
	private void onLocalUpgrade() {
		// Passing mHandler on lets a back-key cancel in the next dialog reach the same receiver.
		VisitorLocalUpgradeDia vstLoacalUpgrDia = new VisitorLocalUpgradeDia(mContext, 0, mHandler);
		vstLoacalUpgrDia.show();
	}
}
