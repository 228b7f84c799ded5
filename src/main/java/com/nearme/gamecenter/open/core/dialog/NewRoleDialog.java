/*
 * Shows a dialog that asks for a new role name and registers it with the account server off the UI
 * thread. Pressing the confirm view checks the name first. A task on the shared executor then
 * posts device, game and user fields with the stored access token and parses the JSON reply. Every
 * outcome reaches the caller as a success or failure Message on the handler passed to the
 * constructor. The dialog closes itself only on cancel, not after a request.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;

import org.json.JSONObject;

/**
 * 描述：创建新角色的对话框<p>
 */
public class NewRoleDialog extends BaseDialog {

	private TextView mCancel;
	private TextView mSure;
	private EditText mNewRoleED;
	
	/**
	 * The token, handler and gcuid are kept for the background request; the handler is the only
	 * channel for its result.
	 */
	private AccessToken mAccessToken;
	private Handler mHandler;
	private String mOpToken;
	private String mCurrGcUid;
	
	public NewRoleDialog(Context context, int theme,AccessToken token,Handler handler, String gcuid) {
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
		mAccessToken = token;
		mHandler = handler;
		mCurrGcUid = gcuid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		setContentView(GetResource.getLayoutResource("new_role_dialog"));
		init();
	}
	
	/**
	 * Must run after setContentView in onCreate, because findViewById resolves against that
	 * layout; both buttons share one listener.
	 */
	private void init() {
		mNewRoleED = (EditText) findViewById(GetResource.getIdResource("nmgc_new_role"));
		mCancel = (TextView) findViewById(GetResource.getIdResource("nmgc_cancel"));
		mSure = (TextView) findViewById(GetResource.getIdResource("nmgc_sure"));
		mCancel.setOnClickListener(OCL);
		mSure.setOnClickListener(OCL);
	}
	
	/**
	 * Compares the clicked view's id with ids looked up by resource name on every click; a view
	 * matching neither id is ignored.
	 */
	View.OnClickListener OCL = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getId()==GetResource.getIdResource("nmgc_cancel")){
				NewRoleDialog.this.dismiss();
			}
			if(v.getId()==GetResource.getIdResource("nmgc_sure")){
				regRole();
			}
		}
		
	};

	/**
	 * Validation runs on the UI thread, and only a name that passes both checks starts the network
	 * call on the executor.
	 */
	private void regRole(){
		final String newRoleName = mNewRoleED.getText().toString();
		if((newRoleName.isEmpty())||(newRoleName.length()==0)){
			Toast.makeText(
					getContext(),
					mContext.getString(GetResource
							.getStringResource("nmgc_input_role_name")),
					Toast.LENGTH_LONG).show();
			return;
		}
		// When this check rejects the name, no request is sent and this method shows nothing
		// further.
		if(!Util.isValidUserName(newRoleName, mContext)){
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				// The message is obtained before the request, so the catch block can reuse it for
				// the failure report.
				Message msg = mHandler.obtainMessage();
				try {
					AccountParams accountParams = new AccountParams();
					accountParams.add("imei", Util.getPhoneImei(mContext));
					accountParams.add("model", Build.MODEL);
					accountParams.add("gameSysID", String.valueOf(AnalyticUtil.getAppCode()));
					accountParams.add("gameChannel", Util.getChannel(mContext));
					accountParams.add("gcUid", mCurrGcUid);
					accountParams.add("userFileName", newRoleName);
					
					String url = URLProvider.ACCOUNT_SERVER + "GenerateFileId";
					String result = AccountAgent.getInstance().postInfo(mContext,mAccessToken,accountParams,url);
					JSONObject jsonRlt = new JSONObject(result);
					String rltCode = jsonRlt.getString("resultCode");
					String rltMsg = jsonRlt.getString("resultMsg");
					
					// Only resultCode 6013, compared case-insensitively, takes the success path.
					// That reply must also carry fileId, gcUid, ssoId and gameSysID, or getString
					// throws and the catch block reports failure instead.
					if(rltCode.equalsIgnoreCase("6013")) {
						String roleId = jsonRlt.getString("fileId");
						String gcUid = jsonRlt.getString("gcUid");
						String ssoid = jsonRlt.getString("ssoId");
						String gameSysId = jsonRlt.getString("gameSysID");
						
						msg.what = ShowSwitchRoleDialog.REG_NEW_ROLE_SUCCESS;
						// The receiver reads the new role from these keys, including the name the
						// user typed.
						Bundle b = new Bundle();
						b.putString("rltCode", rltCode);
						b.putString("rltMsg", rltMsg);
						b.putString("roleId", roleId);
						b.putString("gcUid", gcUid);
						b.putString("ssoid", ssoid);
						b.putString("gameSysId", gameSysId);
						b.putString("userFileName", newRoleName);
						
						msg.setData(b);
						msg.sendToTarget();
					} else {
						// Any other code forwards the server's code and message unchanged under
						// the failure what-value.
						msg.what = ShowSwitchRoleDialog.REG_NEW_ROLE_FAILED;
						Bundle b = new Bundle();
						b.putString("rltCode", rltCode);
						b.putString("rltMsg", rltMsg);
						msg.setData(b);
						msg.sendToTarget();
					}
				}catch (Exception e) {
					e.printStackTrace();
					msg.what = ShowSwitchRoleDialog.REG_NEW_ROLE_FAILED;
					
					Bundle b = new Bundle();
					if(e instanceof NearMeException){
						NearMeException exception = (NearMeException)e;						
						if((exception.statusCode != -1) && (exception.errorMsg != null)) {
							b.putInt("rltCode", exception.statusCode);
							b.putString("rltMsg", exception.errorMsg);
						} else {
							b.putInt("rltCode", exception.statusCode);
							b.putString("rltMsg", mContext.getString(GetResource.getStringResource("nmgc_global_networkerror")));
						}
					}
					msg.setData(b);
					msg.sendToTarget();
				}
			}
		};
		GCInternal.getInstance().getExecutorService().execute(r);
	}
	
}
