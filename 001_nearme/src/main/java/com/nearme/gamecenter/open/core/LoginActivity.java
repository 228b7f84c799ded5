/*
 * Shows a quick-login screen for an account passed in through the intent, plus a dialog for
 * signing in with account and password, and reports the result to the SDK's current login
 * callback. onCreate parses the "data" extra into an OrderedArgList and then wires the views. Each
 * login path starts a worker thread that calls AccountAgent and posts a Message to a Handler
 * created on the UI thread. There, what 1 stores the token through setLoginInfo and calls
 * onSuccess with 1001, and what 0 shows a toast. The hasCallback flag is shared by these handlers,
 * the register result and the back-press path, so a back press reports failure 1008 only when none
 * of them set it first.
 */
package com.nearme.gamecenter.open.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.model.OrderedArgList;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.LoadingDialog;
import com.nearme.gamecenter.open.core.view.LoginDialog;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.RequestToken;
import com.nearme.oauth.open.AccountAgent;

import java.net.URLDecoder;

public class LoginActivity extends BaseActivity{

	private TextView mUsername ; 
	private ViewGroup mQuickButton , mOtherButton ;

	private TextView mAccount , mPassword , mOk , mRegister ;

	private OrderedArgList mOrderedArgList;

	private Context mContext;

	// Tracks whether a login callback has been delivered; if not, a failure
	// callback is sent when the user backs out of this activity.
	private boolean hasCallback = false;

	private LoginDialog mLoginDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Orientation and layout follow the global GameCenterSettings.isOritationPort flag, not
		// the device; onConfigurationChanged repeats the same choice.
		if(GameCenterSettings.isOritationPort){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.nmgc_quick_login);
		}else{

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.nmgc_quick_login_land);
		}
		initData();
		// When the "data" extra is empty or missing, initData has already called finish(), so the
		// views are not wired; setUpViews would otherwise dereference the null arg list.
		if(mOrderedArgList == null){
			return;
		}
		setUpViews();
	}

	/**
	 * The parsed arg list supplies "username" for the label and "oauth_verifier" for the token
	 * exchange later on.
	 */
	private void initData(){
		String data = getIntent().getStringExtra("data");
		if(TextUtils.isEmpty(data)){
			finish();
		}else{
			mOrderedArgList = new OrderedArgList(data);
		}
	}

	private void setUpViews(){
		mUsername = (TextView) findViewById(R.id.nmgc_quicklogin_username);
		// The username arrives URL-encoded in the arg list, and the one-argument URLDecoder.decode
		// uses the platform default charset.
		mUsername.setText(URLDecoder.decode(mOrderedArgList.getmMapArgs().get("username")));

		mQuickButton = (ViewGroup) findViewById(R.id.nmgc_quick_login_button);
		mQuickButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final LoadingDialog ld = new LoadingDialog(LoginActivity.this,mContext.getString(R.string.nmgc_global_islogin));
				ld.show();
				@SuppressWarnings("rawtypes")
				final Handler h = new Handler(){
					public void dispatchMessage(Message msg){
						ld.dismiss();
						switch(msg.what){
						case 0:
							Util.makeToast(getString(R.string.nmgc_global_loginretry), mContext);
							break;
						case 1:
							Bundle b = msg.getData();
							String data = b.getString("data");
							// hasCallback is set before finish(), so a later back press cannot
							// also report failure.
							GameCenterSDK.getInstance().setLoginInfo(data, true);
							hasCallback = true;
							finish();
							if(GameCenterSDK.getInstance().getmCurrentLoginCallback() != null){
								GameCenterSDK.getInstance().getmCurrentLoginCallback().onSuccess(Util.getStringByCode(1001), 1001);
							}else{
								Exception e = new NearMeException("getmCurrentLoginCallback null");
								e.printStackTrace();
							}
							
							break;
						}
					}
				};
				Thread th = new Thread(new Runnable(){
					public void run() {
						try {
							@SuppressWarnings("deprecation")
							RequestToken rt = new RequestToken(getIntent().getStringExtra("token"));
							rt.setVerifier(mOrderedArgList.getmMapArgs().get("oauth_verifier"));
							String at = AccountAgent.getInstance().generateAccessToken(LoginActivity.this, rt);
							Message m = h.obtainMessage();
							Bundle b = new Bundle();
							b.putString("data", at);
							m.setData(b);
							m.what = 1;
							m.sendToTarget();
						} catch (NearMeException e) {
							e.printStackTrace();
							// A NearMeException becomes a what-0 message, which the handler turns
							// into the retry toast.
							sendErrorMessageToHandler(h,e);
						}
					}
				});
				th.start();
			}

		});

		mOtherButton = (ViewGroup) findViewById(R.id.nmgc_quick_login_other);
		mOtherButton.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// Each tap builds a new LoginDialog and re-binds the shared mAccount, mPassword,
				// mOk and mRegister fields to its views, so mDialongOCL always reads the most
				// recently opened dialog.
				mLoginDialog = new LoginDialog(mContext);
				mLoginDialog.show();
				
				mAccount = (TextView) mLoginDialog.findViewById(R.id.nmgc_login_account);
				mPassword = (TextView) mLoginDialog.findViewById(R.id.nmgc_login_password);
				mOk = (TextView) mLoginDialog.findViewById(R.id.nmgc_login_ok);
				mRegister = (TextView) mLoginDialog.findViewById(R.id.nmgc_login_register);
				mOk.setOnClickListener(mDialongOCL);
				mRegister.setOnClickListener(mDialongOCL);
			}

		});
	}

	private OnClickListener mDialongOCL = new OnClickListener(){

		public void onClick(View v) {
			if(v.getId() == R.id.nmgc_login_ok){
				// Both fields must be non-empty before any network call is made; otherwise only a
				// hint toast is shown.
				if (mAccount.getText().length()==0||mPassword.getText().length()==0)
				{
					Util.makeToast(getString(R.string.nmgc_lg_empty_hint), LoginActivity.this);
				}else{
					final LoadingDialog ld = new LoadingDialog(LoginActivity.this);
					ld.show();
					@SuppressWarnings("rawtypes")
					final Handler h = new Handler(){
						public void dispatchMessage(Message msg){
							ld.dismiss();
							switch(msg.what){
							case 0:
								String statusCode = msg.getData().getString("statusCode");
								// The server statusCode is present only for exception code 1006.
								// 2003 shows one hint and 3005 to 3008 show another. Any other
								// value, including a missing statusCode, gets the generic retry
								// toast.
								if(statusCode!=null && statusCode.equals("2003")){
									Util.makeToast(getString(R.string.nmgc_login_hint1),LoginActivity.this);
								}else if(statusCode!=null && (statusCode.equals("3005")||statusCode.equals("3008")||statusCode.equals("3006")||statusCode.equals("3007"))){
									Util.makeToast(getString(R.string.nmgc_login_hint2),LoginActivity.this);
								}else{
									Util.makeToast(getString(R.string.nmgc_global_loginretry), LoginActivity.this);
								}
								break;
							case 1:
								hasCallback = true;
								finish();
								GameCenterSDK.getInstance().setLoginInfo(msg.getData().getString("message"), true);
								if(GameCenterSDK.getInstance().getmCurrentLoginCallback() != null){
									GameCenterSDK.getInstance().getmCurrentLoginCallback().onSuccess(Util.getStringByCode(1001), 1001);
								}else{
									Exception e = new NearMeException("getmCurrentLoginCallback null");
									e.printStackTrace();
								}
								
								break;
							}
						}
					};
					Thread th = new Thread(new Runnable(){
						public void run() {
							try {
								String accessToken = AccountAgent.getInstance().getXauthAccessToken(LoginActivity.this, mAccount.getText().toString(), mPassword.getText().toString());
								Bundle b = new Bundle();  
								b.putString("message", accessToken);

								Message m = h.obtainMessage();
								m.what = 1;
								m.setData(b);
								m.sendToTarget();
							} catch (NearMeException e) {
								e.printStackTrace();
								Bundle b = new Bundle();
								String message = "";
								// changeCauseToCode maps the exception to a code. Only 1006
								// carries the server message and statusCode; other codes use the
								// text from Util.getStringByCode.
								int code = e.changeCauseToCode();
								if(code == 1006){
									message= e.getMessage();
									b.putString("statusCode", e.statusCode+"");
								}else{
									message = Util.getStringByCode(code);
								}
								b.putString("message",message);
								Message m = h.obtainMessage();
								m.setData(b);
								m.what = 0;
								m.sendToTarget();
							}
						}
					});
					th.start();
				}
			}else if(v.getId() == R.id.nmgc_login_register){
				AnalyticUtil.onUserAction(mContext, 1000070);
				Intent it = new Intent(mContext,RegisterActivity.class);
				start(it);
			}
		}
	};

	private void start(Intent it){
		startActivityForResult(it, 12001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 12001 for request 12001 counts as a completed registration: the login
		// dialog is closed and the activity finishes without a failure callback.
		if(resultCode == 12001 && requestCode == 12001){
			if(mLoginDialog!=null){
				mLoginDialog.dismiss();
			}
			hasCallback = true;
			finish();
		}
	}



	private void sendErrorMessageToHandler(Handler myHandler,NearMeException e){
		int error = e.changeCauseToCode();
		Bundle b = new Bundle();
		b.putInt("error_code", error);
		// The code travels under "error_code" with what 0, the same what value the handlers treat
		// as failure.
		Message m = getMessage(myHandler,b,0);
		m.sendToTarget();
	}

	private Message getMessage(Handler handler,Bundle b,int what){
		Message m = handler.obtainMessage();
		m.setData(b);
		m.what = what;
		return m;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Switching layouts rebuilds the view tree, so setUpViews must run again to find the views
		// and attach the listeners anew.
		if(GameCenterSettings.isOritationPort){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.nmgc_quick_login);
		}else{

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.nmgc_quick_login_land);
		}
		setUpViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// checkFailureCallback runs on every back press, so a user who leaves without logging in
		// or registering gets onFailure with code 1008.
		checkFailureCallback();
		finish();
	}
	
	private void checkFailureCallback(){
		if(!hasCallback){
			if(GameCenterSDK.getInstance().getmCurrentLoginCallback() != null){
				int code = 1008;
				GameCenterSDK.getInstance().getmCurrentLoginCallback().onFailure(Util.getStringByCode(code), code);
			}else{
				Exception e = new NearMeException("getmCurrentLoginCallback null");
				e.printStackTrace();
			}
		}
	}
}
