/*
 * Shows and edits the signed-in user's profile: nickname, sex, avatar, and the bound mail and
 * phone. getUserInfo loads the profile through GameCenterSDK, and insertUserData fills the views
 * and stores the loaded UserInfo for the click handlers. Edits set hasChangeInfo, and Save either
 * posts through doPostUserInfo or just closes when nothing changed. Results from the photo picker,
 * the bind-phone screen and a refresh broadcast feed back into the same reload path. The receiver
 * is registered in onCreate and must be unregistered in onDestroy.
 */
package com.nearme.gamecenter.open.core;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.dialog.BaseDialog;
import com.nearme.gamecenter.open.core.dialog.LoadingDialog;
import com.nearme.oauth.model.UserInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

public class ProfileSettingActivity extends BaseActivity {
	/**
	 * Request codes told apart in onActivityResult. The bind-phone code is public, and that screen
	 * answers with result codes 1001 or 1005.
	 */
	private static final int REQUEST_GETPHOTO_CODE = 1001;
	private static final int REQUEST_CHANGEPWD_CODE = 1002;
	public static final int REQUEST_BINDPHONE_CODE = 1003;
	
	//full loader
	private FullLoader mFullLoader;

	//NavigatorBar
	private TextView mLeftCancel ;
	private TextView mRightSave ;
	private TextView mErrorHint;

	//NavigatorBody
	// cahngpwd
	private ViewGroup mChangePWDRoot;
	// bindphone
	private ViewGroup mBindPhoneRoot;
	// bindmail
	private ViewGroup mBindMailRoot;
	// username
	private ViewGroup mUsernameRoot;// show if is username
	private RadioGroup mSexRadioGroup;
	private ImageView mHeadImage;
	private TextView mChangePWDText;
	private TextView mBindPhoneText;
	private TextView mBindMailText;
	private TextView mUsernameText;
	private ImageView mBindPhoneEnter;
	private ImageView mBindMailEnter;
	private EditText mNickNameEditor;
	private ViewGroup mHeadRoot;

	/**
	 * Decides what Save does. When it is true the nickname is validated and posted. When it is
	 * false the activity just finishes.
	 */
	private boolean hasChangeInfo = false;
	private boolean hasBindPhone = false;
	private boolean hasBindMail = false;
	private boolean isVisitor = false;
	private boolean mSex;
	/**
	 * Holds a newly picked avatar until a successful save clears it. It is passed as-is into the
	 * UserInfo sent by doPostUserInfo, so null means no new avatar.
	 */
	private Bitmap mHeadBitmap = null;
	private Context mContext;
	//setting page
	private UserInfo mTempUserInfo;
	/**
	 * Records whether the latest getUserInfo call turned off the global isNeedShowLoading flag.
	 */
	private boolean showLoadingCleared;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mContext=this;
		setContentView(R.layout.nmgc_profile_setting);
		setUpViews();
		getUserInfo(false);
	    initBroadcast();
	}
	
	/**
	 * Any broadcast with this action triggers a reload through getUserInfo(true).
	 */
	private void initBroadcast() {
		IntentFilter itfFilter = new IntentFilter("com.nearme.gamecenter.open.refresh_profile");
		registerReceiver(mRefreshReceiver, itfFilter);
	}

	private void setUpViews() {
		mFullLoader = new FullLoader((ViewGroup)findViewById(R.id.inc_loading_full_root));
		mFullLoader.setErrorHintOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getUserInfo(false);
			}
		});
		mFullLoader.setLoadingRootBGEnable(true);
		
		// root head
		mHeadRoot = (ViewGroup) findViewById(R.id.nmgc_setting_head_root);
		mHeadRoot.setOnClickListener(OCL);
		// changepwd
		mChangePWDRoot = (ViewGroup)findViewById(R.id.nmgc_setting_changepwd_root);
		mChangePWDRoot.setOnClickListener(OCL);
		// bindmail
		mBindMailRoot = (ViewGroup)findViewById(R.id.nmgc_setting_bindmail_root);
		mBindMailText = (TextView) findViewById(R.id.nmgc_setting_bindmail_text);
		mBindMailEnter = (ImageView) findViewById(R.id.nmgc_setting_bindmail_enter);
		mBindMailRoot.setOnClickListener(OCL);
		// bindphone
		mBindPhoneRoot = (ViewGroup)findViewById(R.id.nmgc_setting_bindphone_root);
		mBindPhoneText = (TextView) findViewById(R.id.nmgc_setting_bindphone_text);
		mBindPhoneEnter = (ImageView) findViewById(R.id.nmgc_setting_bindphone_enter);
		mBindPhoneRoot.setOnClickListener(OCL);
		// username
		mUsernameRoot = (ViewGroup)findViewById(R.id.nmgc_setting_username_root);
		mUsernameText = (TextView) findViewById(R.id.nmgc_setting_username_edit);
		mLeftCancel = (TextView) findViewById(R.id.nmgc_topbar_title_left);
		mRightSave = (TextView) findViewById(R.id.nmgc_topbar_title_right);
		mChangePWDText = (TextView) findViewById(R.id.nmgc_setting_changepwd_text);
		mLeftCancel.setOnClickListener(OCL);
		mRightSave.setOnClickListener(OCL);
		// Save stays disabled until the first profile load succeeds, so there is always loaded
		// data to compare against.
		mRightSave.setClickable(false);
		mNickNameEditor = (EditText) findViewById(R.id.nmgc_setting_nickname_edit);
		mSexRadioGroup = (RadioGroup) findViewById(R.id.nmgc_setting_sex_radiogroup);
		mHeadImage = (ImageView) findViewById(R.id.nmgc_setting_head_image);
	}

	/**
	 * Shows the full-screen loader and switches off the global isNeedShowLoading flag for the
	 * length of the request. Each callback turns it back on only if this call was the one that
	 * switched it off. On failure the loader shows its error hint, and tapping it retries.
	 */
	private void getUserInfo(final boolean needRefresLocal){
		mFullLoader.showLoading();
		showLoadingCleared = false;
		if (GameCenterSettings.isNeedShowLoading) {
			GameCenterSettings.isNeedShowLoading = false;
			showLoadingCleared = true;
		}
		// Kept per call, so a reload that starts before this one answers cannot undo its restore.
		final boolean restore = showLoadingCleared;
		GameCenterSDK.getInstance().doGetUserInfo(new ApiCallback() {
			@Override
			public void onSuccess(String content, int code) {
				if (restore) GameCenterSettings.isNeedShowLoading = true;
				insertUserData(new UserInfo(content));
				if (needRefresLocal) {
				}
				// Listeners attached by an earlier load fire while insertUserData rewrites the
				// nickname and sex. Resetting hasChangeInfo after the views are filled keeps a
				// plain reload from counting as an edit.
				mFullLoader.dismiss();
				mRightSave.setClickable(true);
				hasChangeInfo = false;
			}
			
			@Override
			public void onFailure(String content, int code) {
				if (restore) GameCenterSettings.isNeedShowLoading = true;
				mFullLoader.showErrorHint();
			}
		});
	}
	/**
	 * Fills every profile view from userInfo and keeps it in mTempUserInfo, which the bind-mail
	 * and bind-phone clicks read later.
	 */
	private void insertUserData(final UserInfo userInfo){
		mTempUserInfo = userInfo;
		//昵称
		mNickNameEditor.setText("");
		mNickNameEditor.append(userInfo.nickname);
		mNickNameEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				hasChangeInfo=true;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		//头像
		//性别
		mSex = userInfo.sex;
		// A true sex value means male. The default avatar matching the sex is shown until the
		// download replaces it.
		if (userInfo.sex) {
			mSexRadioGroup.check(R.id.nmgc_setting_sex_male);
			mHeadImage.setImageResource(R.drawable.nmgc_default_avatar_male);
		}else{
			mSexRadioGroup.check(R.id.nmgc_setting_sex_female);
			mHeadImage.setImageResource(R.drawable.nmgc_default_avatar_female);
		}

		//獲得不同用戶的移動狀態
		try {

			// The status is compared ignoring case. Visitors lose the change-password row. If a
			// JSON key is missing, the rest of this block is skipped and those rows keep their
			// previous state.
			if ("Visitor".equalsIgnoreCase(userInfo.jsonObject.getString("status"))) {//游客
				isVisitor = true;
				mChangePWDRoot.setVisibility(View.GONE);
			}else{//注册用户
				isVisitor = false;
				mChangePWDRoot.setVisibility(View.VISIBLE);
				mUsernameRoot.setVisibility(View.VISIBLE);
			}

			if (hasUserName(userInfo)) {
				mUsernameText.setText(userInfo.jsonObject.getString("userName"));
			}else{
				mUsernameRoot.setVisibility(View.GONE);
			}

			// Once an address is bound, the row loses its arrow and stops taking clicks, and it
			// shows the address through a format string. The phone block below follows the same
			// pattern.
			if (userInfo.jsonObject.getBoolean("emailStatus")) {//已经绑定了邮箱
				hasBindMail = true;
				mBindMailEnter.setVisibility(View.GONE);
				mBindMailRoot.setClickable(false);
				mBindMailText.setText(getString(R.string.nmgc_setting_bindmail_pattern, userInfo.jsonObject.getString("email")));
			}else{//未绑定邮箱
				hasBindMail = false;
				mBindMailRoot.setVisibility(View.VISIBLE);
			}

			if (userInfo.jsonObject.getBoolean("mobileStatus")) {//已经绑定了手机号
				hasBindPhone = true;
				mBindPhoneEnter.setVisibility(View.GONE);
				mBindPhoneRoot.setClickable(false);
				mBindPhoneText.setText(getString(R.string.nmgc_setting_bindphone_pattern, userInfo.jsonObject.getString("mobile")));
			}else{//未绑定手机号
				hasBindPhone = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This listener is attached after the initial check() calls. On the first load, filling
		// the radio group therefore does not mark the profile as changed.
		mSexRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				hasChangeInfo=true;
				if (checkedId==R.id.nmgc_setting_sex_male) {
					mSex=true;
				}else{
					mSex=false;
				}
			}
		});
		// Downloads the avatar in the background. On failure the default image set above stays in
		// place.
		new ImageUrlAsyncTask().execute(userInfo.profilePictureUrl);
	}

	//是否存在用户名
	private boolean hasUserName(UserInfo userInfo){
		if (!TextUtils.isEmpty(userInfo.username)) {
			//存在用户名
			return true;
		}
		return false;
	}

	private View.OnClickListener OCL =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId()==R.id.nmgc_topbar_title_left) {
				finish();
			} else if(v.getId()==R.id.nmgc_topbar_title_right){
				// The nickname must pass Util.inputValidName and must not look like a phone
				// number. Either failure shows a toast and stops before posting.
				if (hasChangeInfo) {
					String name=mNickNameEditor.getText().toString();
					if (!Util.inputValidName(name)) {
						Util.makeToast(getString(R.string.nmgc_reg_input_nickname_error), mContext);
						return;
					}
					if (Util.isPhoneNumber(name)) {
						Util.makeToast(getString(R.string.nmgc_reg_input_nickname_not_11number), mContext);
						return;
					}
					doPostUserInfo();
				}else{//simulate click save,Return directly to the parent page
					finish();
				}
			} else if(v.getId()==R.id.nmgc_setting_changepwd_root){//modifypassword
				Intent it = new Intent(mContext,ChangePwdActivity.class);
				startActivityForResult(it,REQUEST_CHANGEPWD_CODE);
			} else if (v.getId()==R.id.nmgc_setting_head_root) {// choice getphoto way
				// Both choices reuse REQUEST_GETPHOTO_CODE, so a camera shot and a gallery pick
				// come back through the same branch in onActivityResult.
				final Dialog d=new BaseDialog(mContext, R.style.nmgc_dialog_center);
				d.setContentView(R.layout.nmgc_alert_two_choice);
				d.show();
				d.setCanceledOnTouchOutside(true);
				TextView choice1=(TextView) d.findViewById(R.id.nmgc_alert_two_choice1);
				TextView choice2=(TextView) d.findViewById(R.id.nmgc_alert_two_choice2);
				View.OnClickListener OCL=new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId()==R.id.nmgc_alert_two_choice1) {
							UserInfo.doTakePhoto(ProfileSettingActivity.this, REQUEST_GETPHOTO_CODE);
						}else if(v.getId()==R.id.nmgc_alert_two_choice2){
							UserInfo.doPickPhotoFromGallery(ProfileSettingActivity.this, REQUEST_GETPHOTO_CODE);
						}
						d.dismiss();
					}
				};
				choice1.setOnClickListener(OCL);
				choice2.setOnClickListener(OCL);
			}else if(v.getId()==R.id.nmgc_fullload_hint){
				getUserInfo(false);
			}else if(v.getId()==R.id.nmgc_setting_bindmail_root){//bind mail
				// Visitors go to CompleteRegActivity instead. bind_type 1 means mail and 2 means
				// phone, and the username is added only when it is non-empty.
				if (isVisitor) {//游客
					Intent it = new Intent(mContext, CompleteRegActivity.class);
					it.putExtra("bind_type", 1);
					if (hasUserName(mTempUserInfo)) {//账号
						it.putExtra("username",mTempUserInfo.username);
					}
					startActivity(it);
				}else{//注册用户
					Intent it = new Intent(mContext, BindMailActivity.class);
					startActivity(it);
				}
			}else if(v.getId()==R.id.nmgc_setting_bindphone_root){//bind phone
				if (isVisitor) {//游客
					Intent it = new Intent(mContext, CompleteRegActivity.class);
					it.putExtra("bind_type", 2);
					if (hasUserName(mTempUserInfo)) {//账号
						it.putExtra("username",mTempUserInfo.username);
					}
					startActivity(it);
				}else{//注册用户
					try {
						if (mTempUserInfo.jsonObject.getString("status").equals("VISITOR")) {
							Intent it = new Intent(mContext, BindActivity.class);
							// The bind screen is started for a result, so its 1001 or 1005 answer
							// reaches onActivityResult.
							startActivityForResult(it,REQUEST_BINDPHONE_CODE);
						}else{
							Intent it = new Intent(mContext, BindNewActivity.class);
							startActivityForResult(it,REQUEST_BINDPHONE_CODE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Save is disabled while the request runs, to block a second submit. On success the picked
	 * avatar is dropped and the profile is reloaded, which also clears hasChangeInfo. On failure
	 * Save is re-enabled and the edits stay on screen.
	 */
	private void doPostUserInfo(){
		mRightSave.setClickable(false);
		final UserInfo userInfo=new UserInfo(mNickNameEditor.getText().toString(), mSex,  mHeadBitmap);
		final LoadingDialog loadingDialog = new LoadingDialog(mContext, getString(R.string.nmgc_setting_issave));
		loadingDialog.show();
		GameCenterSDK.getInstance().doModifyUserInfo(new ApiCallback() {
			@Override
			public void onSuccess(String content, int code) {
				mHeadBitmap = null;
				mRightSave.setClickable(true);
				loadingDialog.dismiss();
				getUserInfo(false);
				Util.makeToast(getString(R.string.nmgc_setting_savesueccess), mContext);
			}
			@Override
			public void onFailure(String content, int code) {
				loadingDialog.dismiss();
				mRightSave.setClickable(true);
				Util.makeToast(getString(R.string.nmgc_setting_save_error), mContext);
			}
		}, userInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// The thumbnail comes back in the "data" extra.
			if (requestCode == REQUEST_GETPHOTO_CODE && resultCode == RESULT_OK) {
				mHeadBitmap = data.getParcelableExtra("data");
				// A null thumbnail leaves both the current image and hasChangeInfo untouched.
				if(mHeadBitmap != null){
					hasChangeInfo = true;
					mHeadImage.setImageBitmap(mHeadBitmap);
				}
			}
			if (requestCode == REQUEST_BINDPHONE_CODE) {
				if (resultCode==1001) {
					getUserInfo(true);
				}else if(resultCode==1005){
					finish();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Fetches the avatar from profilePictureUrl. It returns null on a bad or null URL or an I/O
	 * error.
	 */
	private class ImageUrlAsyncTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// The connection is disconnected in finally on every path, including the success
			// return.
			HttpURLConnection conn = null;
			try {
				String url = params[0];
				URL imageUrl = new URL(url);
				conn = (HttpURLConnection) imageUrl
						.openConnection();
				InputStream is = new BufferedInputStream(conn.getInputStream());
				// decodeStream returns null for data it cannot decode, and onPostExecute then
				// keeps the default avatar.
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				return bitmap;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// keep the default avatar when the download failed
			if (result != null) {
				mHeadImage.setImageBitmap(result);
			}
		}
	}


	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter already limits the receiver to
			// this one action.
			if (intent.getAction().equals("com.nearme.gamecenter.open.refresh_profile")) {
				getUserInfo(true);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This call pairs with registerReceiver in initBroadcast.
		unregisterReceiver(mRefreshReceiver);
	}

}
