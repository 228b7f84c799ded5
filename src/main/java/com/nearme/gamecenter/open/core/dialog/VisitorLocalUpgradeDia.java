/*
 * Shows a dialog where a visitor enters a username and password to turn the visitor account into a
 * registered one. A click first checks the input on the UI thread, then runs the network work on
 * the shared executor: it registers a visitor, encrypts the password, and completes the
 * registration with those credentials. The outcome is posted to the handler built by MessageUtil,
 * whose success callback saves the account on another background task and opens
 * VisitorUpgradeSuccessDia. The back key instead reports a cancel to the handler given to the
 * constructor.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nearme.gamecenter.open.core.OppoLogoActivity;
import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.MyCoder;
import com.nearme.gamecenter.open.core.util.NetUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 试玩用户本地升级窗
 * 
 */
public class VisitorLocalUpgradeDia extends BaseDialog{

	//账户
	private EditText mUserNameET;
	//密码
	private EditText mPswET;
	//升级按钮
	private Button mUpgradeBtn;
	//回馈handler
	private Handler mHandler;
	
	/**
	 * The handler is kept only for onBackPressed, which sends the cancel message to it.
	 */
	public VisitorLocalUpgradeDia(Context context, int theme,Handler handler) {
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
		this.mHandler = handler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside the dialog do not close it, but the back key still does, through
		// onBackPressed.
		setCanceledOnTouchOutside(false);
		setContentView(GetResource.getLayoutResource("nmgc_local_upgrade_visitor_layout"));
		initView();
	}
	
	/**
	 * 初始化界面
	 */
	private void initView(){
		mUserNameET = (EditText) findViewById(GetResource.getIdResource("nmgc_username"));
		mPswET = (EditText) findViewById(GetResource.getIdResource("nmgc_psw"));
		mUpgradeBtn = (Button) findViewById(GetResource.getIdResource("nmgc_upgrade"));
		
		mUpgradeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String name = mUserNameET.getText().toString();
				final String pwd = mPswET.getText().toString();
				
				// Empty fields are caught before any other check, and the click stops after
				// showing the hint toast.
				if(name.length() == 0 || pwd.length() == 0) {
					String msg = mContext.getString(GetResource.getStringResource("nmgc_lg_empty_hint"));
					Util.makeToast(msg, mContext);
					return;
				}

				// The remaining checks run in a fixed order: network, then password, then
				// username. Each one ends the click silently here, so any message to the user
				// comes from the util method.
				boolean netWorkOk = NetUtil.isNetWorkOk(mContext);
				if(!netWorkOk) {return;}

				boolean pwdOK = Util.isValidPwd(pwd, mContext);
				if(!pwdOK) {return;}

				boolean userNameOK = Util.isValidUserName(name, mContext);
				if(!userNameOK) {return;}

				// The loading view is shown before the work starts and is dismissed in both
				// callbacks, so each path must reach either onSuccess or onFailure.
				showLoading(mContext.getString(GetResource.getStringResource("nmgc_upgrading")));
				// h is final so that the background Runnable below can post its result to it.
				final Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
					
					@Override
					public void onSuccess(Bundle data) {
						dismissLoading();
						VisitorLocalUpgradeDia.this.dismiss();
						//注册返回的登录许可证
						String rlt = data.getString("visitorRegRlt");
						String name = data.getString("newName");
						// The bundle carries the raw registration result as a string, so the token
						// is rebuilt from it here.
						final AccessToken at = new AccessToken(rlt);
						//保存账户信息
						Runnable r = new Runnable() {
							@Override
							public void run() {
								try {
									String visitorInfo = AccountAgent.getInstance().getGCUserInfo(mContext, at);
									try {
										AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(visitorInfo);
										accountInfo.setTokenKey(at.getToken());
										accountInfo.setTokenSecret(at.getSecret());
										accountInfo.setNeedRemPwd(true);
										com.nearme.gamecenter.open.core.account.AccountManager accountManager = GCInternal.getInstance().getAccountManager();
										accountManager.addAccount(accountInfo, false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} catch (NearMeException e) {
									e.printStackTrace();
								}
							}
						};
						// Saving the account runs on the executor, so the success dialog below
						// appears without waiting for it. Failures there are only printed.
						GCInternal.getInstance().getExecutorService().execute(r);
						
						//升级成功
						VisitorUpgradeSuccessDia vstUpgrSuccDia = new VisitorUpgradeSuccessDia(mContext, 0);
						// setNewUpgradeUserName must follow show(), because show() runs onCreate,
						// which finds the text view that method writes to.
						vstUpgrSuccDia.show();
						vstUpgrSuccDia.setNewUpgradeUserName(name);
					}
					
					@Override
					public void onFailure(Bundle data) {
						dismissLoading();
						Toast.makeText(mContext, data.getString("rltMsg"), Toast.LENGTH_LONG).show();
					}
				});
				
				//先注册，再对新注册账号进行升级
				Runnable th = new Runnable() {
					
					@Override
					public void run() {
						try {
							//向网络发送请求
							String result = AccountAgent.getInstance().visitorReg(mContext);
							final AccessToken at = new AccessToken(result);
							
							// The password is encrypted together with the name, and the ciphertext
							// covers name followed by the encrypted password.
							String pwdEnc = MyCoder.encryptPwd(name, pwd);
							String ciphertext = MyCoder.encryptCertification(name+pwdEnc);
							AccountParams accountParams = new AccountParams();
							accountParams.add("userName", name);
							accountParams.add("pwd", pwdEnc);
							accountParams.add("ciphertext", ciphertext);
							String compResult = AccountAgent.getInstance().completeVisitorReg(mContext, at, accountParams);
							
							//0.判断是否为json字串
							try {
								JSONObject jsonRlt = new JSONObject(compResult);
								String rltCode = jsonRlt.getString("resultCode");
								// Only the result code "1001" counts as success; any other code
								// forwards the server's resultMsg to onFailure.
								if(rltCode.equalsIgnoreCase("1001")) {
									//成功
									Bundle b = new Bundle();
									b.putString("visitorRegRlt", result);
									b.putString("newName", name);
									MessageUtil.sendOkToHandler(h,b);
								} else {
									//失败
									Bundle b = new Bundle();
									b.putString("rltCode", rltCode);
									b.putString("rltMsg", jsonRlt.getString("resultMsg"));
									MessageUtil.sendFailToHandler(h,b);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Bundle b = new Bundle();
								// A response that is not JSON, or lacks resultCode, is reported
								// with code "1111" and the not_json message.
								b.putString("rltCode", "1111");
								b.putString("rltMsg", mContext.getString(GetResource.getStringResource("not_json")));
								MessageUtil.sendFailToHandler(h,b);
							}
						} catch (NearMeException e) {
							e.printStackTrace();
							//普通http请求的错误出理
							Bundle b = new Bundle();
							// The server message is used only when statusCode is not -1 and
							// errorMsg is present. Otherwise the generic network error text is
							// shown, while the status code (for example -1) is still passed.
							if(e.statusCode != -1 && e.errorMsg != null)
		            	    {
		            	        b.putString("rltCode", String.valueOf(e.statusCode));
		            	        b.putString("rltMsg", e.errorMsg);
		            	    } else {
		            	        b.putString("rltCode", String.valueOf(e.statusCode));
		            	        b.putString("rltMsg", mContext.getString(GetResource.getStringResource("nmgc_global_networkerror")));
		            	    }
							MessageUtil.sendFailToHandler(h,b);
						}
					}
				};
				GCInternal.getInstance().getExecutorService().execute(th);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The cancel toast and message come after the default back handling has closed the dialog.
		super.onBackPressed();
		Toast.makeText(mContext, mContext.getString(GetResource.getStringResource("nmgc_user_cancel")), Toast.LENGTH_LONG).show();
		Message msg = mHandler.obtainMessage();
		
		// what is 6 when the UC login flag is set and 7 otherwise. VisitorUpgradeDiaThirdConfirm
		// sends the same 6 when the user declines the upgrade.
		if(OppoLogoActivity.mIsUcLogin) {
			msg.what = 6;
		} else {
			msg.what = 7;
		}
		msg.sendToTarget();	
	}
}
