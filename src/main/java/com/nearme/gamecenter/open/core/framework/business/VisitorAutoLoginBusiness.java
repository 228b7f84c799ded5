/*
 * Runs a visitor login on a background executor and turns its result into either a success
 * callback or a jump to the login screen. The task registers a visitor through AccountAgent,
 * parses the returned token string twice (as an AccessToken and as an OrderedArgList), and then
 * fetches the account info. A VISITOR status makes it the current account and posts success; any
 * other status, or any exception, posts failure. The handler callbacks either report success with
 * code 1001 or open LoginActivity and finish the host activity. The `user` field, set only on
 * success, feeds the auto-login dialog helpers.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.LoginActivity;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.framework.AccountManager.AccountInfo;
import com.nearme.gamecenter.open.core.framework.ApiBusiness;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.gamecenter.open.core.model.OrderedArgList;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.AutoLoginDialog;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;

public class VisitorAutoLoginBusiness extends ApiBusiness {
	protected Activity activity;
	protected AccountManager accountManager;
	/**
	 * Forwarded to LoginActivity under ApiManager.TAG_API_ID when the visitor login fails.
	 */
	private int mApiId;

	public VisitorAutoLoginBusiness(ApiCallback mCallbackHelper,
			ApiManager manager, Activity activity, int mApiId) {
		super(mCallbackHelper, manager, activity);
		this.activity = activity;
		this.mApiId = mApiId;
		accountManager = (AccountManager) getGCContext().getService(
				GCContext.ACCOUNT_SERVICE);
	}

	@Override
	public void onExcute() {
		// The callbacks receive the Bundles posted by the task below: has_reg on success,
		// user_status and userName (or nothing) on failure.
		final Handler handler = MessageUtil
				.getCommonHandler(new MessageUtil.CommonHDCallback() {

					// 游客登录成功回调
					@Override
					public void onSuccess(Bundle msgData) {
						if (msgData != null) {
							// 是否已注册
							boolean hasReg = msgData.getBoolean("has_reg");
							// The analytics event is sent only when has_reg is false, meaning
							// userExist was anything other than "0", including absent.
							if (!hasReg) {
								AnalyticUtil.onUserAction(activity, 1000101);
							}
						}
						LogUtil.i("NearMeOauth", "##游客登录成功");
						VisitorAutoLoginBusiness.this.onSuccess(Util
								.getStringByCode(1001), 1001);
					}

					// 游客登录失败回调
					@Override
					public void onFailure(Bundle msgData) {
						// msgData is never null: sendFailToHandler(handler), which the catch block
						// below uses, still attaches an empty Bundle.
						String userStatus = msgData.getString("user_status");
						// Only the task's non-VISITOR branch sets user_status to "visitor"; the
						// exception path sends none, so the login screen opens without a prefilled
						// account.
						if ("visitor".equals(userStatus)) {
							goLoginActivity(msgData.getString("userName"));
						} else {
							goLoginActivity(null);
						}
					}

				});

		final Runnable task = new Runnable() {
			@Override
			public void run() {
				try {

					LogUtil.i("NearMeOauth", "##开始游客登录");

					// The token string is used both as an AccessToken and as an OrderedArgList,
					// from which the userExist argument is taken.
					String gcToken = AccountAgent.getInstance().visitorReg(
							activity);

					AccessToken token = new AccessToken(gcToken);

					OrderedArgList ordered = new OrderedArgList(gcToken);

					String userExist = ordered.getmMapArgs().get("userExist");

					AccountInfo userInfo = null;

					String gcUserInfo = AccountAgent.getInstance().getGCUserInfo(activity,token);

					userInfo = new AccountInfo(gcUserInfo);

					// A null status throws here, and the catch below turns that into a failure
					// without a user name.
					if (userInfo.getStatus()
							.equalsIgnoreCase("VISITOR")) {
						userInfo.setTokenKey(token.getToken());
						userInfo.setTokenSecret(token.getSecret());
						userInfo.setNeedRemPwd(true);
						// The account is stored before success is posted, so it is already current
						// when the success callback runs.
						accountManager.setCurrentLoginAccount(userInfo, true);
						user = userInfo;
						boolean hasReg = false;
						// has_reg is true only for exactly "0"; for example, "1" or a missing key
						// leaves it false.
						if("0".equals(userExist)){
							hasReg=true;
						}
						Bundle args = new Bundle();
						args.putBoolean("has_reg", hasReg);
						MessageUtil.sendOkToHandler(handler,args);
					} else {
						Bundle args = new Bundle();
						args.putString("user_status", "visitor");
						// Prefers the user name and falls back to the nickname when it is null.
						args.putString("userName",
								userInfo.getUsername() == null ? userInfo
										.getNickname() : userInfo
										.getUsername());
						MessageUtil.sendFailToHandler(handler, args);
					}

				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.i("NearMeOauth", "##游客登录失败:"+e.getMessage());
					MessageUtil.sendFailToHandler(handler);
				}

			}
		};
		// onExcute returns at once; the outcome arrives later through the handler.
		getGCContext().getExecutorService().execute(task);
	}

	private AccountInfo user;

	protected void showAutoLoginDialog() {
		// user is null here unless a visitor login has succeeded.
		autoDialog = new AutoLoginDialog(activity, 0, user);
		autoDialog.setSwitchCB(mSwitchCB);
		autoDialog.show();
	}

	private AutoLoginDialog autoDialog;

	protected void dismissAutoLoginDialog() {
		// Clearing the field after dismissing turns repeated calls into no-ops.
		if (autoDialog != null) {
			autoDialog.dismiss();
			autoDialog = null;
		}
	}

	private AutoLoginDialog.SwitchCB mSwitchCB = new AutoLoginDialog.SwitchCB() {
		@Override
		public void onSwich() {
		}
	};

	private void goLoginActivity(String userName) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(ApiManager.TAG_API_ID, mApiId);
		if (userName != null) {
			intent.putExtra("extra_account", userName);
		}
		activity.startActivity(intent);
		// Finishing after starting LoginActivity removes the current activity from the back stack.
		activity.finish();
	};

}
