/*
 * Lets a user turn a visitor account into a registered one by choosing a username and password. On
 * a click, the two validators check the fields locally. Then completeVisitor shows a loading
 * dialog, runs the encrypted registration request on the shared executor and posts the outcome to
 * a handler created on the UI thread. On success it broadcasts a profile refresh, may open a
 * binding screen chosen by the bind_type extra, and closes. On failure it shows a toast and stays
 * open.
 */
package com.nearme.gamecenter.open.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.MyCoder;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

import org.json.JSONObject;

public class CompleteRegActivity extends BaseActivity{
	
	private EditText mNameInput,mPwdInput;
	private ImageView mNameX,mPwdX;
	private TextView mNextButton;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nmgc_profile_setting_complete_reg);
		setUpViews();
	}
	
	private void setUpViews() {
		mNameInput = (EditText)findViewById(R.id.nmgc_setting_complete_reg_line1_input);
		mPwdInput = (EditText)findViewById(R.id.nmgc_setting_complete_reg_line2_input);
		mNameX = (ImageView)findViewById(R.id.nmgc_setting_complete_reg_line1_x);
		mPwdX = (ImageView)findViewById(R.id.nmgc_setting_complete_reg_line2_x);
		
		mNameX.setOnClickListener(OCL);
		mPwdX.setOnClickListener(OCL);
		
		mNextButton = (TextView)findViewById(R.id.nmgc_setting_complete_reg_button_login);
		mNextButton.setOnClickListener(OCL);
		
		if(getIntent() != null){
			String username = getIntent().getStringExtra("username");
			if(!TextUtils.isEmpty(username)){
				// Prefills the name field with the username passed by the caller; the password
				// field is never prefilled.
				mNameInput.append(username);
			}
		}
	}
	
	private View.OnClickListener OCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.nmgc_setting_complete_reg_button_login){
				// Validation stops at the first failing field, and each validator shows its own
				// toast, so at most one message appears per click.
				if(!inputValidUserName(mNameInput.getText()))return;
				if(!isValidPwd(mPwdInput.getText()))return;
				completeVisitor(mNameInput.getText().toString(), 
						mPwdInput.getText().toString());
		
			}else if(v.getId() == R.id.nmgc_setting_complete_reg_line1_x){
				mNameInput.setText("");
			}else if(v.getId() == R.id.nmgc_setting_complete_reg_line2_x){
				mPwdInput.setText("");
			}
		}
	}; 
	
	
	private void completeVisitor(final String name,final String pwd){
		final Handler handler = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
			
			@Override
			public void onSuccess(Bundle data) {
				dismissLoading();
				
				Intent intent = new Intent("com.nearme.gamecenter.open.refresh_profile");
				sendBroadcast(intent);
				
				// A missing extra reads as 0 and falls to default, so there is no follow-up screen
				// and the activity just finishes. For example, bind_type 2 opens BindNewActivity
				// before this screen closes.
				int type = getIntent().getIntExtra("bind_type", 0);
				switch (type) {
				case 1:
					Intent it = new Intent(mContext, BindMailActivity.class);
					startActivity(it);
					break;
				case 2:
					Intent it2 = new Intent(mContext, BindNewActivity.class);
					startActivity(it2);
					break;
				case 3:
					Intent it3 = new Intent(mContext, BindChoiceActivity.class);
					startActivity(it3);
					break;
				default:
					break;
				}
				finish();
			}
			
			@Override
			public void onFailure(Bundle data) {
				dismissLoading();
				if(data != null){
					String errorCode = data.getString("errorCode");
					// A failure bundle without an errorCode, or no bundle at all, gets the generic
					// network-error toast.
					if(TextUtils.isEmpty(errorCode)){
						Util.makeToast(getString(R.string.nmgc_complete_visitor_net_error), mContext);
					}else{
						if(errorCode.equalsIgnoreCase("3002")){
							// 用户名已存在
							mNameInput.setText("");
							Util.makeToast(getString(R.string.nmgc_reg_unpwd_username_exist), mContext);
						}else{
							Util.makeToast(getString(R.string.nmgc_complete_visitor_net_error), mContext);
						}
					}
				}else{
					Util.makeToast(getString(R.string.nmgc_complete_visitor_net_error), mContext);
				}
			}
		});
		showLoading(getString(R.string.nmgc_complete_visitor_isloading));
		
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try{
					// The password is encrypted with the name as an input, and the certification
					// value covers the name followed by that encrypted password. Both must
					// therefore use exactly the name that is sent as userName.
					String pwdEnc = MyCoder.encryptPwd(name, pwd);
					String ciphertext = MyCoder.encryptCertification(name + pwdEnc);
					AccountParams accountParams = new AccountParams();
					accountParams.add("userName", name);
					accountParams.add("pwd", pwdEnc);
					accountParams.add("ciphertext", ciphertext);
					String result = AccountAgent.getInstance().completeVisitorReg(mContext, getAccessToken(),
							accountParams);
					JSONObject jsonObject = new JSONObject(result);
					// Only a resultCode of "1001" counts as success; any other code is forwarded
					// so onFailure can pick its message.
					if (jsonObject.getString("resultCode").equals("1001")) {
						MessageUtil.sendOkToHandler(handler);
					} else {
						Bundle b = new Bundle();
						b.putString("errorCode", jsonObject.getString("resultCode"));
						MessageUtil.sendFailToHandler(handler, b);
					}
				}catch(Exception e){
					e.printStackTrace();
					// Any exception here, including a reply that is not JSON or lacks resultCode,
					// ends in a failure message with no errorCode.
					MessageUtil.sendFailToHandler(handler);
				}
			}
		};
		mGCInternal.getExecutorService().execute(r);
	}
	
	private boolean isValidPwd(CharSequence psw){
		if(TextUtils.isEmpty(psw)){
			Util.makeToast(getString(R.string.nmgc_complete_visitor_nameorpwd_error), this);
			return false;
		}else{
			if(!inputValidPassword(psw.toString())){
				Util.makeToast(getString(R.string.nmgc_complete_visitor_nameorpwd_error), this);
				return false;
			}
		}
		return true;
	}
	
	private boolean inputValidUserName(CharSequence name){
		if(TextUtils.isEmpty(name)){
			Util.makeToast(getString(R.string.nmgc_complete_visitor_nameorpwd_error), this);
			return false;
		}else{
			// name.toString() is a String, so this calls the String overload of
			// inputValidUserName, not this method again.
			if(!inputValidUserName(name.toString())){
				Util.makeToast(getString(R.string.nmgc_complete_visitor_nameorpwd_error), this);
				return false;
			}else{
				// A name that passes the format check is still rejected if it is all digits, with
				// its own toast.
				if(Util.isAllNumber(name.toString())){
					Util.makeToast(getString(R.string.nmgc_reg_unpwd_username_not_all_number), this);
					return false;
				}
			}
		}
		return true;
	}
	
}
