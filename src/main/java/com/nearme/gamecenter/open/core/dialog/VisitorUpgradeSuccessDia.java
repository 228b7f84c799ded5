/*
 * Shows a dialog that reports a successful upgrade and cannot be cancelled. Its behavior depends
 * on OppoLogoActivity.mIsUcLogin, read once when the dialog is constructed. The hint text and the
 * action of the confirm button follow that flag: for a UC login it opens the UC settings page, or
 * logs out and notifies the callback when the plugin is used; otherwise it notifies the callback
 * directly. setNewUpgradeUserName only works after show() has run onCreate.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.LogoActivity;
import com.nearme.gamecenter.open.core.OppoLogoActivity;
import com.nearme.gamecenter.open.core.account.UcAccountHelper;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.PkgUtil;

/**
 * 升级成功弹框
 * 
 */
public class VisitorUpgradeSuccessDia extends BaseDialog{
	
	//完成
	private TextView mGetIt;
	//新的升级账户
	private TextView mHintContent;
	//提示
	private TextView mUpgradeHint;
	//true:来自于uc登录
	private boolean mIsUcLogin = OppoLogoActivity.mIsUcLogin;
	//升级完成回调
	protected UpgradeVisitorSuccessCB mUpVstSuccCB;
	
	public VisitorUpgradeSuccessDia(Context context, int theme) {
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
		// The callback is taken only from a LogoActivity context, which must implement
		// UpgradeVisitorSuccessCB or the cast throws. For any other context it stays null.
		if(context instanceof LogoActivity) {
			mUpVstSuccCB = (UpgradeVisitorSuccessCB) context;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(GetResource.getLayoutResource("nmgc_visitor_upgrade_success_dia"));
		initView();
	}
	
	public void setNewUpgradeUserName(String newedName) {
		// A null or empty name hides the first content line instead of showing an empty formatted
		// text.
		if(newedName != null && !"".equals(newedName)) {
			mHintContent.setText(mContext.getString(GetResource.getStringResource("nmgc_upgrade_succ_hint_line_one"),newedName));
		} else {
			mHintContent.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 找见控件相关
	 */
	private void initView() {
		mGetIt = (TextView) findViewById(GetResource.getIdResource("nmgc_upgrade_success"));
		mHintContent = (TextView) findViewById(GetResource.getIdResource("nmgc_upgrade_dia_content"));
		mUpgradeHint = (TextView) findViewById(GetResource.getIdResource("nmgc_visitor_ugrade_hint"));
		//切换退出提示
		mUpgradeHint.setVisibility(View.VISIBLE);
		if(mIsUcLogin) {
			// setText gets a string resource id here, so the text is read from resources.
			mUpgradeHint.setText(GetResource.getStringResource("nmgc_uclogin_upgrade_succ_hint"));
		} else {
			mUpgradeHint.setText(GetResource.getStringResource("nmgc_upgrade_succ_hint_line_two"));
		}
		
		mGetIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(mIsUcLogin) {
					//切换账户的按钮接口回调（分为插件模式与不使用插件的不同）
					ShowSwitchRoleDialog.isSwitcherClickedOnUcLogin = true;
					//没有插件
					if(!PkgUtil.isToUsePluginUC) {
						// Without the plugin, the UC settings page opens and the success callback
						// is not called.
						UcAccountHelper.jumpUCSettingPage(mContext);
					} else {
						//使用插件，注销当前用户，切换
						if(mUpVstSuccCB != null) {
							// Logout and the callback happen only when a callback exists;
							// otherwise the click just closes the dialog.
							UcAccountHelper.reqLogout(mContext);
							mUpVstSuccCB.onUpgradeSuccessGet();
						}
					}
				} else {
					//通知登录界面回调
					mUpVstSuccCB.onUpgradeSuccessGet();
				}
			}
		});
	}
	
	/**
	 * 升级点击按钮回调
	 */
	public interface UpgradeVisitorSuccessCB {
		public void onUpgradeSuccessGet();
	}
}
