/*
 * Lets a user who is not logged in ask for a password-reset mail. The OK button checks the typed
 * address, and sendMail shows a loading message and runs the request on the shared executor. A
 * handler from MessageUtil carries the result back, either to swap in a confirmation panel or to
 * show a toast. The clear icon only empties the input field.
 */
package com.nearme.gamecenter.open.core;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

import org.json.JSONObject;

public class FindPwdByMailActivity extends BaseActivity {
	private EditText mInput;
	private ImageView mInputX;
	private TextView mOK;
	private ViewGroup mInputRoot;
	private ViewGroup mOkHintRoot;
	private TextView mOKHintText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nmgc_findpwd_notlogin_by_mail);
		setUpViews();
	}
	private void setUpViews() {
		mInput=(EditText) findViewById(R.id.nmgc_findpwd_notlogin_mail_input_text);
		mInputX=(ImageView) findViewById(R.id.nmgc_findpwd_notlogin_mail_text_x);
		mOK=(TextView) findViewById(R.id.nmgc_findpwd_notlogin_mail_ok);
		mInputX.setOnClickListener(OCL);
		mOK.setOnClickListener(OCL);
		mInputRoot=(ViewGroup) findViewById(R.id.nmgc_findpwd_notlogin_mail_input_root);
		mOkHintRoot=(ViewGroup) findViewById(R.id.nmgc_findpwd_notlogin_mail_ok_hint_root);
		mOKHintText=(TextView) findViewById(R.id.nmgc_findpwd_notlogin_mail_ok_hint_text);
	}
	/**
	 * One listener serves both clickable views and branches on the view id. An address that fails
	 * isValidEmail stops with a toast before any loading UI or network work starts.
	 */
	private View.OnClickListener OCL=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId()==R.id.nmgc_findpwd_notlogin_mail_ok) {
				final String mail=mInput.getText().toString();
				if (!isValidEmail(mail)) {
					Util.makeToast(getString(R.string.nmgc_bind_mail_email_format_error), mContext);
					return;
				}
				sendMail(mail);
			}else if(v.getId()==R.id.nmgc_findpwd_notlogin_mail_text_x){
				mInput.setText("");
			}
		}
	};
	/**
	 * The handler is built before the runnable so the background thread has somewhere to post. Its
	 * callbacks dismiss the loading message started here on both paths.
	 */
	private void sendMail(final String mail){
		showLoading(getString(R.string.nmgc_findpwd_notloging_mail_issending));
		final Handler handler=MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
			@Override
			public void onSuccess(Bundle data) {
				dismissLoading();
				showOk(mail);
			}
			@Override
			public void onFailure(Bundle data) {
				dismissLoading();
				// Only error code "3006" gets its own message. A null bundle, an empty code or any
				// other code all fall back to the network-error toast.
				if (data!=null) {
					String errorCode=data.getString("errorCode");
					if (TextUtils.isEmpty(errorCode)) {
						Util.makeToast(getString(R.string.nmgc_bind_mail_net_error), mContext);
						return;
					}
					if (errorCode.equals("3006")) {
						Util.makeToast(getString(R.string.nmgc_findpwd_notlogin_mail_not_exist), mContext);
					}else{
						Util.makeToast(getString(R.string.nmgc_bind_mail_net_error), mContext);
					}
				}else{
					Util.makeToast(getString(R.string.nmgc_bind_mail_net_error), mContext);
				}
			}
		});
		Runnable r=new Runnable() {
			@Override
			public void run() {
				try {
					AccountParams accountParams = new AccountParams();
					accountParams.add("email", mail);
					String data = AccountAgent.getInstance().findPwdByMail(mContext, null, accountParams);
					JSONObject jsonObject=new JSONObject(data);
					// Only resultCode "1001" counts as success. Any other code travels to
					// onFailure under the "errorCode" key. A thrown exception, such as unparseable
					// JSON or a missing resultCode, sends a failure that carries no code.
					if (jsonObject.getString("resultCode").equals("1001")) {
						MessageUtil.sendOkToHandler(handler);
					}else{
						Bundle b=new Bundle();
						b.putString("errorCode", jsonObject.getString("resultCode"));
						MessageUtil.sendFailToHandler(handler, b);
					}
				} catch (Exception e) {
					e.printStackTrace();
					MessageUtil.sendFailToHandler(handler);
				}
			}
		};
		// The request runs off the UI thread. The result reaches the views only through the
		// handler.
		mGCInternal.getExecutorService().execute(r);
	}
	/**
	 * Hides the input panel and formats the submitted address into the confirmation text.
	 */
	private void showOk(String mail) {
		mInputRoot.setVisibility(View.GONE);
		mOkHintRoot.setVisibility(View.VISIBLE);
		mOKHintText.setText(getString(R.string.nmgc_findpwd_notlogin_mail_send_ok_hint, mail));
	}
}
