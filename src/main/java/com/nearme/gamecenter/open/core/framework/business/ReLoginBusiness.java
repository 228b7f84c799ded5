/*
 * Re-login flow. After a network check, it opens LoginActivity directly when no accounts are
 * stored; otherwise it shows a SwitchAccountDialog whose switchCallback handles the user's choice.
 * For a chosen account that remembers its password, the token is checked on the GC context's
 * executor, and the outcome is posted to a handler that either makes the account current and
 * reports 1001, or opens LoginActivity with a check code. ApiParams.SWITCH_DIA_ON is set when the
 * dialog is shown and cleared on each path that closes it. The activity field is set only by
 * setActivity, and the dialog, loading view and LoginActivity starts all use it.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.ApiParams;
import com.nearme.gamecenter.open.core.LoginActivity;
import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.framework.ApiBusiness;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.model.OrderedArgList;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.NetUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.dialog.LoadingDialog;
import com.nearme.gamecenter.open.core.view.SwitchAccountDialog;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;

/**
 * 重新登陆用户
 *
 */
public class ReLoginBusiness extends ApiBusiness {

	private SwitchAccountDialog switchAccountDialog;
	private com.nearme.gamecenter.open.core.account.AccountManager accountManager;
	
	private LoadingDialog mLoadingDialog;
	private Activity activity;	
	/**
	 * -1 until setTitleRes is called; passed to SwitchAccountDialog as its title resource.
	 */
	private int mTitleRes = -1;
	private String userName;
	
	public final static int RESULT_OK = 0;//成功
	public final static int RESULT_NET_ERROR = -1;//网络出错
	public final static int RESULT_TIME_OUT_NOCODE = 1;//超时未返回码
	public final static int RESULT_TIME_OUT_CODE_0 = 10000;//0 无屏幕分辨率导致的错误
	public final static int RESULT_TIME_OUT_CODE_1 = 10001;//1 WAP安全认证
	public final static int RESULT_TIME_OUT_CODE_2 = 10002;//2 IMSI不同
	public final static int RESULT_TIME_OUT_CODE_3 = 10003;//3 设备比较可疑
	public final static int RESULT_TIME_OUT_CODE_4 = 10004;//4 本月限制10次重新登录
	/**
	 * Written on the executor thread and read in the handler's failure callback; -1 marks a reply
	 * that could not be parsed.
	 */
	private int checkResult = 0;
	
	public ReLoginBusiness(ApiCallback callbackHelper, ApiManager manager, Activity activity) {
		super(callbackHelper, manager, activity);
		accountManager = (com.nearme.gamecenter.open.core.account.AccountManager) getGCContext()
                .getService(GCContext.ACCOUNT_SERVICE);
	}
	
	@Override
	public void onExcute() {
		if(!NetUtil.isNetWorkOk(getContext())){
			//判断网络连接状态
		    onFailure(getContext().getString(GetResource.getStringResource("nmgc_global_networkerror")),
		    		1003);
		    return;
		}

		// With no stored account there is nothing to choose from, so the dialog is skipped.
		if(GCInternal.getInstance().doGetAccountCount() == 0){
			goNewAccount();
		}else{
			showAccountListDialog();
		}
	}
	
	private void goNewAccount()
	{
		// The dialog exists only if the account list was shown, so the first-login path skips
		// this.
		if (switchAccountDialog != null) {
			switchAccountDialog.dismiss();
			ApiParams.SWITCH_DIA_ON = false;
		}
		Intent it = new Intent(activity, LoginActivity.class);
		it.putExtra(ApiManager.TAG_API_ID,hashCode());
		// userName is null here unless the no-remember path in selected set it first.
		it.putExtra("extra_account", userName);
		activity.startActivity(it);
	}
	
	private SwitchAccountDialog.SwitchCallback switchCallback = new SwitchAccountDialog.SwitchCallback() {

		@Override
		public void onBackPressed() {
			//不允许
			onFailure(Util.getStringByCode(1008), 1008);
			// Back from the dialog fails the call with 1008 instead of closing silently.
			ApiParams.SWITCH_DIA_ON = false;
		}

		@Override
		public void selected(final AccountManager.AccountInfo user) {
			showLoading();
			
			final Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
				@Override
				public void onSuccess(Bundle data) {
					dismissLoading();
					switchAccountDialog.dismiss();
					ApiParams.SWITCH_DIA_ON = false;
					// The account becomes current only after its token passes the check.
					accountManager.setCurrentLoginAccount(user, true);
					ReLoginBusiness.this.onSuccess(Util.getStringByCode(1001), 1001);
				}
				@Override
				public void onFailure(Bundle data) {
					dismissLoading();
					Util.makeToast(
							getContext().getString(GetResource.getStringResource("nmgc_global_loginretry")),
							getContext());
					// At -1 only the toast is shown and the dialog stays open, so the user can
					// pick again.
					if(checkResult != -1)
					{
						switchAccountDialog.dismiss();
						ApiParams.SWITCH_DIA_ON = false;
						goAccountCheck(checkResult, user.getUsername());
					}
				}
			});
			
			Runnable r = new Runnable(){
				@Override
				public void run() {
					if(user.isNeedRemPwd())
					{	
						//需要判断token是否失效
						try {
							AccountAgent.getInstance().checkToken(getContext(), 
									new AccessToken(user.getAccessToken().getToken(), user.getAccessToken().getSecret()));
							//检测通过
							MessageUtil.sendOkToHandler(h);
						} catch (NearMeException e) {
							try {
								String result = e.result;
								OrderedArgList oa = new OrderedArgList(result);
								// Only errorCode 6001 counts as a rejection; any other error code
								// is sent as OK, the same as a passed check.
								if(((String)oa.getmMapArgs().get("errorCode")).equals("6001"))
								{
									if (oa.getmMapArgs().containsKey("errorType"))
									{
										// Example: errorType "2" sets checkResult to 2, which is
										// then passed to LoginActivity as extra_code.
										checkResult = Integer.valueOf((String)oa.getmMapArgs().get("errorType"));
									}else{
										//没有errorType时按IMSI不同处理
										checkResult = 1;
									}
									MessageUtil.sendFailToHandler(h);
								}else{
									MessageUtil.sendOkToHandler(h);
								}
							} catch (Exception e1) {
								//网络异常
								checkResult = -1;
								MessageUtil.sendFailToHandler(h);
							}
						}
						
					}else{
						dismissLoading();
						if(user.getUsername() == null)
						{
							// Falls back to the nickname when the account has no username.
							userName = user.getNickname();
						}else{
							userName = user.getUsername();
						}
						goNewAccount();
					}
				}
			};
			// The token check runs on the shared executor; its results reach the UI only through
			// handler h.
			getGCContext().getExecutorService().execute(r);
		}

		@Override
		public void newAccount() {
			goNewAccount();
		}
	};
	private void goAccountCheck(int checkCode, String userName)
	{
		Intent it = new Intent(activity, LoginActivity.class);
		// The check code tells LoginActivity why the stored token was rejected.
		it.putExtra("extra_code", checkCode);
		it.putExtra("extra_account", userName);
		it.putExtra(ApiManager.TAG_API_ID,hashCode());
		activity.startActivity(it);
	}
	
	private void showAccountListDialog() {
		try {
			switchAccountDialog = new SwitchAccountDialog(activity, 
					accountManager.getAllAccounts(), mTitleRes);
			switchAccountDialog.setmSwitchCallback(switchCallback);
			switchAccountDialog.show();
			ApiParams.SWITCH_DIA_ON = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
	
	protected void showLoading() {
		if (activity.isFinishing())
			return;
		
    	// The dialog is created once, non-cancelable, and reused on later calls.
    	if (mLoadingDialog == null) {
    		mLoadingDialog = new LoadingDialog(activity, GetResource.getStyleResource("nmgc_loading_dialog"));
    		mLoadingDialog.setCancelable(false);
    		mLoadingDialog.show();
    		
	        Animation animation = AnimationUtils.loadAnimation(activity, GetResource.getAnimResource("nmgc_rotate_ani"));
	        if (mLoadingDialog.mLoadingOuter != null) {
	            if (mLoadingDialog.mLoadingOuter.getAnimation() != null) {
	            	mLoadingDialog.mLoadingOuter.getAnimation().cancel();
	            }
	            
	            mLoadingDialog.mLoadingOuter.startAnimation(animation);
	        }
    	} else {
    		mLoadingDialog.show();
    	}
	}
	
	protected void dismissLoading() {
		// Nothing is dismissed once the activity is finishing, matching the guard in showLoading.
		if (activity.isFinishing())
			return;
		
    	if (mLoadingDialog != null) {
    		try{
	        	if (mLoadingDialog.mLoadingOuter != null && mLoadingDialog.mLoadingOuter.getAnimation() != null)	
	        		mLoadingDialog.mLoadingOuter.getAnimation().cancel();
	        	mLoadingDialog.dismiss();
    		} catch (Exception e) {
    		}
    	}
	}
	
	public void setTitleRes(int titleRes) {
		this.mTitleRes = titleRes;
	}

}
