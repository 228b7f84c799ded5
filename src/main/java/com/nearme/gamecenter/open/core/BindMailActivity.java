/*
 * Binds an email address to the account. The user types an address that is checked with
 * isValidEmail and then sent to AccountAgent.bindByMail on the shared executor. The reply is
 * handled through a MessageUtil handler. A "resultCode" of "1001" swaps the input panel for a hint
 * panel naming the address and broadcasts a profile refresh. "3003" shows the mail-exists message
 * and clears the input. Any other code, unreadable reply, or exception ends with a network-error
 * toast while the screen stays open.
 */
package com.nearme.gamecenter.open.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class BindMailActivity extends BaseActivity {
    
    private EditText mInput;
    private ImageView mInputX;
    private TextView mOK;
    private TextView mOKHintText;
    private ViewGroup mInputRoot;
    private ViewGroup mOkHintRoot;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nmgc_bind_mail);
        setUpViews();
    }
    
    private void setUpViews() {
        mInput = (EditText) findViewById(R.id.nmgc_bind_mail_input_text);
        mInputX = (ImageView) findViewById(R.id.nmgc_bind_mail_text_x);
        mOK = (TextView) findViewById(R.id.nmgc_bind_mail_ok_button);
        mInputX.setOnClickListener(OCL);
        mOK.setOnClickListener(OCL);
        
        mInputRoot = (ViewGroup) findViewById(R.id.nmgc_bind_mail_input_root);
        mOkHintRoot = (ViewGroup) findViewById(R.id.nmgc_bind_mail_ok_hint_root);
        mOKHintText = (TextView) findViewById(R.id.nmgc_bind_mail_ok_hint_text);
    }
    
    private View.OnClickListener OCL = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.nmgc_bind_mail_ok_button) {
                String mail = mInput.getText().toString();
                // Invalid input is rejected locally, so no request or loading indicator starts for
                // it.
                if (!isValidEmail(mail)) {
                    Util.makeToast(getString(R.string.nmgc_bind_mail_email_format_error), mContext);
                    return;
                }
                sendMail(mail);
            } else if (v.getId() == R.id.nmgc_bind_mail_text_x) {
                mInput.setText("");
            }
        }
    };
    
    /**
     * Whatever the outcome, dismissLoading runs in onSuccess or onFailure. Any exception in the
     * worker, not only network errors, is sent as a failure with no data.
     */
    private void sendMail(final String mail) {
        showLoading(getString(R.string.nmgc_findpwd_notloging_mail_issending));
        Handler handler = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
            
            @Override
            public void onSuccess(Bundle data) {
                try {
                    dismissLoading();
                    JSONObject jsonObject = new JSONObject(data.getString("result"));
                    String codeString = jsonObject.getString("resultCode");
                    // Success here does not finish the activity: it stays open showing the hint
                    // panel until the user leaves with back.
                    if (codeString.equals("1001")) {
                        showOk(mail);
                    } else if (codeString.equals("3003")) {
                        Util.makeToast(getString(R.string.nmgc_bind_mail_mailexist), mContext);
                        mInput.setText("");
                    } else {
                        // Unknown result codes reuse the failure path, so the user sees the same
                        // network-error message as for a real network error.
                        onFailure(data); 
                    }
                } catch (Exception e) {
                    onFailure(data);
                }
            }
            
            @Override
            public void onFailure(Bundle data) {
                dismissLoading();
                Util.makeToast(getString(R.string.nmgc_bind_mail_net_error), mContext);
            }
        });
        Runnable r = new Runnable() {
            
            @Override
            public void run() {
                try {
                    AccountParams accountParams = new AccountParams();
                    accountParams.add("email", mail);
                    String data = AccountAgent.getInstance().bindByMail(mContext, getAccessToken(), accountParams);
                    Bundle b = new Bundle();
                    b.putString("result", data);
                    MessageUtil.sendOkToHandler(handler, b);
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtil.sendFailToHandler(handler);
                }
            }
        };
        mGCInternal.getExecutorService().execute(r);
    }
    
    private void showOk(String mail) {
        mInputRoot.setVisibility(View.GONE);
        mOkHintRoot.setVisibility(View.VISIBLE);
        // The entered address is inserted into the hint string, and the broadcast tells other
        // screens to reload the profile.
        mOKHintText.setText(getString(R.string.nmgc_bind_mail_ok_hint, mail));
        sendBroadcast(new Intent("com.nearme.gamecenter.open.refresh_profile"));
    }
    
    @Override
    public void onBackPressed() {
        // Back is the only exit from this screen, so a pending API call (nonzero mApiId) gets
        // callbackOk here whether or not binding succeeded.
        if (mApiId != 0) {
            callbackOk();
        }
        super.onBackPressed();
    }

}
