/*
 * Recovers a forgotten password, either by handing off to the mail flow or by a phone flow that
 * stays on this screen and swaps three view groups. The phone flow runs in order. sendCode asks
 * the server to send a code and starts a 60-second resend countdown, checkCode trades the typed
 * code for a verifyCode and openid, and modifyPwd sends the new password with those two values.
 * Each request shows a loading dialog, runs on the shared executor and posts its raw JSON reply to
 * a UI-thread handler. State passes between steps through mTempPhoneNum, mStepOneDone, mVerifyCode
 * and mOpenId.
 */
package com.nearme.gamecenter.open.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.MyCoder;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FindChoiceActivity extends BaseActivity{

	private ViewGroup mFindChoiceRoot;
    private ViewGroup mStepModifyRoot;
    private ViewGroup mStepBindModelRoot;
    private ViewGroup mChoiceMail;
    private ViewGroup mChoicePhone;
	
    private ImageView mStepOneX,mStepTwoX;
    private EditText mStepOneInput,mStepTwoInput;
    private TextView mStepOneButton,mStepTwoButton;
    /**
     * Set only by a successful sendCode reply and cleared at each new send; the step-two button
     * refuses to run until it is true.
     */
    private boolean mStepOneDone = false;
    private String mTempPhoneNum;

    private EditText mModifyInput;
    private ImageView mModifyX;
    private TextView mModifyOk;
    /**
     * Both are filled only by a successful checkCode reply and read by modifyPwd. They stay null
     * until then, and the modify view is shown only after they are set.
     */
    private String mVerifyCode = null;
    private String mOpenId = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nmgc_find_choice);
		setUpViews();
	}
	
	private void setUpViews(){
		mFindChoiceRoot = (ViewGroup) findViewById(R.id.nmgc_bind_choice_root);
		mStepModifyRoot = (ViewGroup) findViewById(R.id.nmgc_bind_choice_bindphone_modify_root);
		mStepBindModelRoot = (ViewGroup) findViewById(R.id.nmgc_bind_choice_bindphone_model_root);
		mChoiceMail = (ViewGroup) findViewById(R.id.nmgc_find_choice_findmail_root);
		mChoicePhone = (ViewGroup) findViewById(R.id.nmgc_find_choice_findphone_root);
		
		mChoiceMail.setOnClickListener(mOCL);
		mChoicePhone.setOnClickListener(mOCL);
		
		mStepOneX = (ImageView)findViewById(R.id.nmgc_stepone_x);
		mStepTwoX = (ImageView)findViewById(R.id.nmgc_steptwo_x);
		mStepOneInput = (EditText)findViewById(R.id.nmgc_reg_stepone_input);
		mStepTwoInput = (EditText)findViewById(R.id.nmgc_reg_steptwo_input);
		mStepOneButton = (TextView)findViewById(R.id.nmgc_reg_stepone_button);
		mStepTwoButton = (TextView)findViewById(R.id.nmgc_reg_steptwo_button);
		
		mStepOneX.setOnClickListener(mOCL);
		mStepTwoX.setOnClickListener(mOCL);
		mStepOneButton.setOnClickListener(mOCL);
		mStepTwoButton.setOnClickListener(mOCL);
		
		mModifyInput = (EditText)findViewById(R.id.nmgc_findpwd_notlogin_phone_input_text);
		mModifyX = (ImageView)findViewById(R.id.nmgc_findpwd_notlogin_phone_text_x);
		mModifyOk = (TextView)findViewById(R.id.nmgc_findpwd_notlogin_phone_ok);
		
		mModifyX.setOnClickListener(mOCL);
		mModifyOk.setOnClickListener(mOCL);
	}
	
	private View.OnClickListener mOCL = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.nmgc_stepone_x){
				mStepOneInput.setText("");
			}else if(v.getId() == R.id.nmgc_steptwo_x){
				mStepTwoInput.setText("");
			}else if(v.getId() == R.id.nmgc_reg_stepone_button){
                String content = mStepOneInput.getText().toString();
                if(TextUtils.isEmpty(content)){
                    Util.makeToast(getString(R.string.nmgc_reg_empty_phone_number) ,mContext);
                    return;
                }else{
                    if(isValid(content)){
                        // The number is stored before the request so that the check step has a
                        // number even if the server reply carries none; a successful reply
                        // replaces it with the server's "mobile" value. Step one counts as done
                        // again only once this send succeeds.
                        mTempPhoneNum = content;
                        mStepOneDone = false;
                        sendCode(content);
                    }else{
                        Util.makeToast(getString(R.string.nmgc_reg_error_phone_number), mContext);
                        return;
                    }
                }
			}else if(v.getId() == R.id.nmgc_reg_steptwo_button){
            	if(!mStepOneDone){
                    // 未进行步骤一，或步骤一未成功
                    Util.makeToast(getString(R.string.nmgc_bind_pleasedostepone), mContext);
                    return;
                }
                String code = mStepTwoInput.getText().toString();
                if(!TextUtils.isEmpty(code)){
                    checkCode(code);
                }else{
                    Util.makeToast(getString(R.string.nmgc_reg_pleaseinputcode), mContext);
                }
            }else if(v.getId() == R.id.nmgc_findpwd_notlogin_phone_text_x){
            	mModifyInput.setText("");
            }else if(v.getId() == R.id.nmgc_findpwd_notlogin_phone_ok){
            	String pwd = mModifyInput.getText().toString();
				// The new password goes through the same inputValidPassword check used at
				// registration before modifyPwd runs.
				if(!inputValidPassword(pwd)){
					Util.makeToast(getString(R.string.nmgc_changepwd_pwderror), mContext);
					return;
				}
				modifyPwd(pwd);
			}else if(v.getId() == R.id.nmgc_find_choice_findmail_root){
				Intent it = new Intent(mContext, FindPwdByMailActivity.class);
				startActivity(it);
			}else if(v.getId() == R.id.nmgc_find_choice_findphone_root){
				// The phone path stays in this activity by hiding the choice list and showing the
				// step-one/step-two group, whereas the mail path opens a separate activity.
				showFindByPhone();
			}
		}
	};
	
	private void showFindByPhone() {
		mFindChoiceRoot.setVisibility(View.GONE);
		mStepBindModelRoot.setVisibility(View.VISIBLE);
	}

	private void modifyPwd(final String pwd){
        showLoading(getString(R.string.nmgc_changepwd_ischanging));

        final Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
            @Override
            public void onSuccess(Bundle data) {
            	dismissLoading();
                try{
                    // The worker delivers every returned reply through sendOkToHandler, so
                    // reaching this point only means the request came back. The resultCode inside
                    // decides the outcome, and a reply that is not JSON or lacks resultCode lands
                    // in onFailure through the JSONException.
                    JSONObject result = new JSONObject(data.getString("result"));
                    String code = result.getString("resultCode");
                    if(code == null){
                        onFailure(data);
                        return;
                    }
                    // On "1001" a toast confirms the change and the activity closes; every other
                    // code gets the generic change-error toast.
                    if(code.equalsIgnoreCase("1001")){
                        Util.makeToast(getString(R.string.nmgc_changepwd_changesuccess), mContext);
                        finish();
                    }else{
                    	LogUtil.i("NearMeOauth", "bindVisitorSendCode error : " + result);
                    	onFailure(data);
                    }
                    
                }catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(data);
                }
            }

            @Override
            public void onFailure(Bundle data) {
            	dismissLoading();
                Util.makeToast(getString(R.string.nmgc_changepwd_changeerror), mContext);
            }
        });

        Runnable r = new Runnable() {
            @Override
            public void run() {
            	try{
        			AccountParams accountParams = new AccountParams();
        			// The password is encrypted with mOpenId as its companion input, and the
        			// certification value covers mOpenId followed by the encrypted password. This
        			// mirrors how registration pairs the name with the password.
        			String pwdEnc = MyCoder.encryptPwd(mOpenId, pwd);
    				String ciphertext = MyCoder.encryptCertification(mOpenId + pwdEnc);
    				accountParams.add("password", pwdEnc);
    				accountParams.add("ciphertext", ciphertext);
    				accountParams.add("openid", mOpenId);
    				accountParams.add("verifyCode", mVerifyCode);
        			// The token argument is null here, as in the other two recovery requests.
        			String result = AccountAgent.getInstance().findPwdByPhoneModify(mContext, null, accountParams);
        			Bundle b = new Bundle();
        			b.putString("result", result);
				    MessageUtil.sendOkToHandler(h, b);
            	}catch(NearMeException e){
            		e.printStackTrace();
            		FindChoiceActivity.this.sendErrorMessageToHandler(h, e);
            	}
            }
        };
        mGCInternal.getExecutorService().execute(r);
    }
	
	private boolean isValid(CharSequence phoneNumber){
		// Accepts exactly 11 characters: a leading 1, one character from the class [3|4|5|8], then
		// nine digits. For example, 13812345678 matches and 12812345678 does not.
		if(phoneNumber.toString().matches("^[1]{1}[3|4|5|8]{1}[0-9]{9}$"))return true;
		return false;
	}
	
	private void checkCode(final String code){
        showLoading(getString(R.string.nmgc_reg_ischeckingcode));

        final Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
            @Override
            public void onSuccess(Bundle data) {
            	dismissLoading();
                try{
                    JSONObject result = new JSONObject(data.getString("result"));
                    String code = result.getString("resultCode");
                    if(code == null){
                        onFailure(data);
                        return;
                    }
                    if(code.equalsIgnoreCase("1001")){
                        // modifyPwd later sends these two reply values. They are stored before
                        // showNext, so the modify view never appears without them.
                        mVerifyCode = result.getString("verifyCode");
                        mOpenId = result.getString("openid");
                        showNext();
                    }else if(code.equalsIgnoreCase("2009")){
                    	mStepTwoInput.setText("");
                    	Util.makeToast(getString(R.string.nmgc_reg_verifycode_error), mContext);
                    }else{
                    	onFailure(data);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(data);
                }
            }
            @Override
            public void onFailure(Bundle data) {
            	dismissLoading();
                Util.makeToast(getString(R.string.nmgc_findpwd_notlogin_phone_check_net_fail), mContext);
            }
        });

        Runnable r = new Runnable() {
            @Override
            public void run() {
            	try{
            		AccountParams accountParams = new AccountParams();
        			accountParams.add("authCode", code);
        			// After a successful send, mTempPhoneNum holds the server's "mobile" value
        			// rather than what is typed now. Editing the phone field after sending
        			// therefore does not change which number is checked.
        			accountParams.add("mobile", mTempPhoneNum);
        			String result = AccountAgent.getInstance().findPwdByPhoneCheckCode(mContext, null, accountParams);
        			Bundle b = new Bundle();
        			b.putString("result", result);
				    MessageUtil.sendOkToHandler(h,b);
            	}catch(NearMeException e){
            		e.printStackTrace();
            		FindChoiceActivity.this.sendErrorMessageToHandler(h,e);
            	}
            }
        };
        mGCInternal.getExecutorService().execute(r);
    }
	
	private void showNext(){
		mFindChoiceRoot.setVisibility(View.GONE);
		mStepBindModelRoot.setVisibility(View.GONE);
		mStepModifyRoot.setVisibility(View.VISIBLE);
	}
	
	private void sendCode(final String mobile){
        showLoading(getString(R.string.nmgc_reg_isgettingcode));

        final Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
            @Override
            public void onSuccess(Bundle data) {
            	dismissLoading();
                try{
                    JSONObject result = new JSONObject(data.getString("result"));
                    String code = result.getString("resultCode");
                    if(code == null){
                        onFailure(data);
                        return;
                    }
                    // Success needs both "1001" and a "mobile" field. A "1001" reply without that
                    // field falls through to the final else and is treated as a failure.
                    if(code.equalsIgnoreCase("1001") && result.has("mobile")){
                        mTempPhoneNum = result.getString("mobile");
                        Util.makeToast(getString(R.string.nmgc_bind_getcode_success), mContext);
                        mStepOneDone = true;
                        startTimer();
                    }else if(code.equalsIgnoreCase("1700")){
                    	Util.makeToast(getString(R.string.nmgc_reg_getcode_duole), mContext);
                    }else if(code.equalsIgnoreCase("3007")){
                    	Util.makeToast(getString(R.string.nmgc_findpwd_notlogin_phone_number_not_exist), mContext);
                    }else{
                    	LogUtil.i("NearMeOauth", "bindVisitorSendCode error : " + result);
                    	onFailure(data);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(data);
                }
            }

            @Override
            public void onFailure(Bundle data) {
            	dismissLoading();
                Util.makeToast(getString(R.string.nmgc_reg_getcode_error), mContext);
            }
        });

        Runnable r = new Runnable() {
            @Override
            public void run() {
            	try{
					AccountParams accountParams = new AccountParams();
					accountParams.add("mobile", mobile);
					// As in the other two requests, the reply string goes to the UI thread
					// unparsed; parsing happens in onSuccess.
					String result = AccountAgent.getInstance().findPwdByPhoneSendCode(mContext, null, accountParams);
					Bundle b = new Bundle();
					b.putString("result", result);
				    MessageUtil.sendOkToHandler(h,b);
				}catch(NearMeException e){
					e.printStackTrace();
					FindChoiceActivity.this.sendErrorMessageToHandler(h, e);
				}
            }
        };
        mGCInternal.getExecutorService().execute(r);
    }
	
	private Timer timer;
    /**
     * Runs on the thread that built the activity, the main thread, so it can touch the button
     * while the Timer thread only sends tick numbers. A positive tick shows the seconds left and
     * keeps the button disabled; tick 0 restores the resend text and cancels the timer.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what > 0) {
                mStepOneButton.setEnabled(false);
                mStepOneButton.setClickable(false);
                mStepOneButton.setText(msg.what + "");
            } else {
                mStepOneButton.setEnabled(true);
                mStepOneButton.setClickable(true);
                mStepOneButton.setText(getString(R.string.nmgc_reg_regetcode));
                // Stops further ticks after 0; without it the task would keep sending negative
                // numbers that land here again.
                timer.cancel();
            }
        }
    };

    private void startTimer(){
        // Disabled at once so the button can't be pressed again during the one-second wait before
        // the first tick.
        mStepOneButton.setEnabled(false);
        //设置定时器 参数说明 参数一 timertask的匿名类 参数二 第一次启动等待时间 参数三 两次刷新间隔时间
        timer = new Timer();
        // The task ticks once a second after a one-second delay, sending 60, 59, down to 1 and
        // then 0. The button is therefore locked for about 61 seconds before it can resend.
        timer.schedule(new TimerTask() {
            int i = 60;
            @Override
            public void run() {
                Message msg  = new Message();
                msg.what = (i--);
                handler.sendMessage(msg);
            }
        }, 1000 ,1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so the Timer thread does not keep posting ticks after destruction.
        // timer is still null if no send ever succeeded, hence the check.
        if(timer != null) timer.cancel();
    }
    
}
