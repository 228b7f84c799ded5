/*
 * Upgrades a visitor to a named account from a local form. Empty fields, network state, password
 * and user name are checked first. A background task then registers a visitor, encrypts the
 * password through MyCoder, completes the registration with the chosen name, and posts the outcome
 * to a handler from MessageUtil. On success the dialog closes, and a second background task
 * fetches the user info with the visitor token and stores it as the current login account. On
 * failure the loading view is hidden and the message is toasted.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class TrueVisitorUpgradeDiaLocal extends BaseDialog {
  private EditText mUserNameET;
  private EditText mPswET;

  private Button mUpgradeBtn;

  /**
   * The theme argument is not used; the centered style resource is always applied.
   */
  public TrueVisitorUpgradeDiaLocal(Context context, int theme) {
    super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setCanceledOnTouchOutside(true);
    setContentView(GetResource.getLayoutResource("nmgc_local_upgrade_visitor_layout"));

    initView();
  }

  private void initView() {
    mUserNameET = (EditText) findViewById(GetResource.getIdResource("nmgc_username"));
    mPswET = (EditText) findViewById(GetResource.getIdResource("nmgc_psw"));

    mUpgradeBtn = (Button) findViewById(GetResource.getIdResource("nmgc_upgrade"));

    mUpgradeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final String name = mUserNameET.getText().toString();
        final String pwd = mPswET.getText().toString();

        // Empty fields end the click with a hint toast, and no request starts.
        if (name.length()==0 || pwd.length()==0){
          Util.makeToast(mContext.getString(GetResource.getStringResource("nmgc_lg_empty_hint")), mContext);
          return;
        }

        // The checks short-circuit in order: network, then password, then user name. When valid is
        // false, this method starts no request.
        boolean valid = NetUtil.isNetWorkOk(mContext)
            && Util.isValidPwd(pwd, mContext) && Util.isValidUserName(name, mContext);

        if (valid){
          showLoading(
              mContext.getString(GetResource.getStringResource("nmgc_upgrading")));

          // The handler is obtained before the worker starts, so the worker only posts a success
          // or failure bundle to it.
          final Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
            @Override
            public void onSuccess(Bundle data) {
              dismissLoading();
              dismiss();

              String rlt = data.getString("visitorRegRlt");
              String newName = data.getString("newName");

              // The raw result of visitorReg, returned in the success bundle, is parsed again into
              // the visitor token.
              final AccessToken at = new AccessToken(rlt);

              // Fetching user info is network work, so it runs on the GCInternal executor. If it
              // fails, the exception is only printed and no account is stored, yet the success
              // toast below has already been queued.
              Runnable r = new Runnable() {
                @Override
                public void run() {
                  try {
                    String visitorInfo = AccountAgent.getInstance().getGCUserInfo(mContext, at);

                    try {
                      AccountManager.AccountInfo accountInfo = new AccountManager.AccountInfo(visitorInfo);
                      accountInfo.setTokenKey(at.getToken());
                      accountInfo.setTokenSecret(at.getSecret());

                      // The account is marked to remember its password before it becomes the
                      // current login account.
                      accountInfo.setNeedRemPwd(true);
                      mAccountManager.setCurrentLoginAccount(accountInfo, true);

                    }catch (Exception e){
                      e.printStackTrace();
                    }
                  } catch (NearMeException e) {
                    e.printStackTrace();
                  }
                }
              };
              GCInternal.getInstance().getExecutorService().execute(r);

              Toast.makeText(mContext, mContext.getString(GetResource.getStringResource("nmgc_upgrade_success")), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Bundle data) {
              dismissLoading();

              String rltMsg = data.getString("rltMsg");
              Toast.makeText(mContext, rltMsg, Toast.LENGTH_LONG).show();
            }
          });

          Runnable th = new Runnable() {
            @Override
            public void run() {
              try {
                // The visitor is registered first because completeVisitorReg needs its token; the
                // same result string is passed to the success callback.
                String result = AccountAgent.getInstance().visitorReg(mContext);

                AccessToken at = new AccessToken(result);

                // The order matters: the certification ciphertext is computed over the name joined
                // with the already encrypted password.
                String pwdEnc = MyCoder.encryptPwd(name, pwd);

                String ciphertext = MyCoder.encryptCertification(name+pwdEnc);

                AccountParams accountParams = new AccountParams();
                accountParams.add("userName", name);
                accountParams.add("pwd", pwdEnc);
                accountParams.add("ciphertext", ciphertext);

                String compResult = AccountAgent.getInstance().completeVisitorReg(mContext, at, accountParams);

                try {
                  JSONObject jsonRlt = new JSONObject(compResult);
                  String rltCode = jsonRlt.getString("resultCode");

                  // Only resultCode "1001", compared without regard to case, counts as success.
                  // Any other code is forwarded with resultMsg, and a missing key throws
                  // JSONException, which is reported as code "1111".
                  if (rltCode.equalsIgnoreCase("1001")) {
                    Bundle b = new Bundle();
                    b.putString("visitorRegRlt", result);
                    b.putString("newName", name);
                    MessageUtil.sendOkToHandler(h, b);
                  }else{
                    Bundle b = new Bundle();
                    b.putString("rltCode", rltCode);
                    b.putString("rltMsg", jsonRlt.getString("resultMsg"));
                    MessageUtil.sendFailToHandler(h, b);
                  }
                }catch (JSONException e){
                  e.printStackTrace();
                  Bundle b = new Bundle();
                  b.putString("rltCode", "1111");
                  b.putString("rltMsg", mContext.getString(GetResource.getStringResource("not_json")));
                  MessageUtil.sendFailToHandler(h, b);
                }
              } catch (NearMeException e) {
                e.printStackTrace();
                Bundle b = new Bundle();
                if (e instanceof NearMeException) {
                  int code = e.statusCode;
                  // A statusCode of -1 or a null errorMsg gives the generic network error text.
                  // Otherwise the server's message is used, so statusCode 500 with errorMsg "x"
                  // yields rltCode "500" and rltMsg "x".
                  if (code == -1 || e.errorMsg == null) {
                    b.putString("rltCode", String.valueOf(e.statusCode));
                    b.putString("rltMsg", mContext.getString(GetResource.getStringResource("nmgc_global_networkerror")));
                  } else {
                    b.putString("rltCode", String.valueOf(e.statusCode));
                    b.putString("rltMsg", e.errorMsg);
                  }
                }

                MessageUtil.sendFailToHandler(h, b);
              }
            }
          };
          // The registration calls run on the shared executor, off the click thread; results
          // return only through h.
          GCInternal.getInstance().getExecutorService().execute(th);
        }
      }
    });
  }
}
