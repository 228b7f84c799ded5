/*
 * Shows a dialog after UC login that cannot be cancelled and offers two choices. The first closes
 * the dialog and calls the callback set through setOnOtherLoginCB. The second closes the dialog,
 * sets OppoLogoActivity.upgradeVisitorClickedOnUCLogin, and asks UcAccountHelper to request a
 * token with the handler given to the constructor.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.nearme.gamecenter.open.core.OppoLogoActivity;
import com.nearme.gamecenter.open.core.account.UcAccountHelper;
import com.nearme.gamecenter.open.core.util.GetResource;

/**
 * UC登录成功后的升级窗
 * 
 */
public class VisitorUpgradeDiaSecond extends BaseDialog{

	//账户体系切换
	private Button goOtherLoginBtn;
	//升级
	private Button goUpgradeBtn;
	//升级完成后回馈
	private Handler mReqHandler;
	
	public VisitorUpgradeDiaSecond(Context context, int theme,Handler reqHanler) {
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
		mReqHandler = reqHanler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Neither the back key nor an outside touch closes this dialog, so one of the two buttons
		// is the only way out.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(GetResource.getLayoutResource("nmgc_visitor_upgrade_dia_second"));
		initView();
	}
	
	/**
	 * 初始化界面相关
	 */
	private void initView() {
		goOtherLoginBtn = (Button) findViewById(GetResource.getIdResource("nmgc_login_with_other_token"));
		goUpgradeBtn = (Button) findViewById(GetResource.getIdResource("nmgc_go_upgrade_visitor"));
		goOtherLoginBtn.setOnClickListener(OCL);
		goUpgradeBtn.setOnClickListener(OCL);
	}
	
	private View.OnClickListener OCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//切换账户体系
			if(v.getId() == GetResource.getIdResource("nmgc_login_with_other_token")) {  
				dismiss();
				//通过接口回调切换账户
				mOnOtherLoginCB.onOtherLogin();
			} 
			//升级
			if(v.getId() == GetResource.getIdResource("nmgc_go_upgrade_visitor")){  
				dismiss();
				onUpgrade(); //升级
			}
		}
	};
	
	/**
	 * 按钮操作
	 */
	private void onUpgrade() {
		// The static flag is set before the token request starts, so it is already true while that
		// request runs.
		OppoLogoActivity.upgradeVisitorClickedOnUCLogin = true;
		//升级，进入登录页面
		UcAccountHelper.reqTokenForMultiAccount(mContext, mReqHandler,mAccountManager);
	}
	
	/**
	 * 切换帐号会掉接口
	 */
	private onOtherLoginCB mOnOtherLoginCB;
	public interface onOtherLoginCB {
		public void onOtherLogin();
	}
	public void setOnOtherLoginCB(onOtherLoginCB onOtherLoginCB) {
		this.mOnOtherLoginCB = onOtherLoginCB;
	}
}
