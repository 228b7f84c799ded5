/*
 * Shows and edits the signed-in user's profile: nickname, sex and avatar, plus a row leading to a
 * password change or phone binding. onCreate wires the views and calls getUserInfo, whose success
 * fills the form through insertUserData and enables Save. Edits set hasChangeInfo. Save validates
 * the nickname and posts it, with sex and any new avatar bitmap, through doModifyUserInfo, which
 * reloads the profile on success. Photo picks and the bind-phone screen report back through
 * onActivityResult, and the callbacks share mSex, mHeadBitmap, hasChangeInfo and hasBindPhone.
 */
package com.nearme.gamecenter.open.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.UserInfo;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.BaseDialog;
import com.nearme.gamecenter.open.core.view.LoadingDialog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

public class ProfileSettingActivity extends BaseActivity{


	/**
	 * Request codes for the photo picker, change-password and bind-phone screens; bind-phone
	 * results 1001 and 1005 are handled in onActivityResult.
	 */
	private final static int REQUEST_GETPHOTO_CODE = 1001 ;
	private final static int REQUEST_CHANGEPWD_CODE = 1002 ;
	public final static int REQUEST_BINDPHONE_CODE = 1003 ;

	private FullLoader mFullLoader ;
	private ViewGroup mHeadRoot , mChangePWDRoot ;

	private TextView mLeftCancel , mRightSave , mErrorHint , mChangePWDText;

	private EditText mNickNameEditor;
	private RadioGroup mSexRadioGroup ; 
	private ImageView mHeadImage ;

	private UserInfo mTempUserInfo ;

	/**
	 * Downloads the avatar from a URL off the UI thread and sets it in onPostExecute; on a URL or
	 * IO error it returns null, and setImageBitmap(null) then clears the image.
	 */
	private class ImageUrlAsyncTask extends AsyncTask<String, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			HttpURLConnection conn = null;
			try {
				String url = params[0];
				conn = (HttpURLConnection) new URL(url).openConnection();
				InputStream is = new BufferedInputStream(conn.getInputStream());
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				return bitmap;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The connection is released in finally on both success and failure.
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			mHeadImage.setImageBitmap(result);
		}
	}

	/**
	 * hasChangeInfo decides whether Save posts or only finishes; hasBindPhone chooses between the
	 * change-password and bind-phone screens.
	 */
	private boolean hasChangeInfo = false ;
	private boolean hasBindPhone = false ;

	private boolean mSex ;
	/**
	 * Holds a newly picked avatar until a successful save clears it; null means the avatar is left
	 * unchanged.
	 */
	private Bitmap mHeadBitmap = null ;


	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.nmgc_profile_setting);
		setUpViews();
		getUserInfo();
	}


	private void setUpViews(){
		mFullLoader = new FullLoader((ViewGroup) findViewById(R.id.nmgc_setting_fullloading_root));

		mFullLoader.setErrorHintOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				getUserInfo();
			}

		});

		mHeadRoot = (ViewGroup) findViewById(R.id.nmgc_setting_head_root);
		mHeadRoot.setOnClickListener(OCL);

		mChangePWDRoot = (ViewGroup) findViewById(R.id.nmgc_setting_changepwd_root);
		mChangePWDRoot.setOnClickListener(OCL);

		mLeftCancel = (TextView) findViewById(R.id.nmgc_topbar_title_left);
		mRightSave = (TextView) findViewById(R.id.nmgc_topbar_title_right);
		mErrorHint = (TextView) findViewById(R.id.nmgc_fullload_hint);

		mChangePWDText = (TextView) findViewById(R.id.nmgc_setting_changepwd_text);

		mLeftCancel.setOnClickListener(OCL);
		mRightSave.setOnClickListener(OCL);
		// Save stays disabled until the first profile load succeeds, so nothing can be posted
		// before the form is filled.
		mRightSave.setClickable(false);
		mErrorHint.setOnClickListener(OCL);

		mNickNameEditor =(EditText) findViewById(R.id.nmgc_setting_nickname_edit);
		mSexRadioGroup = (RadioGroup) findViewById(R.id.nmgc_setting_sex_radiogroup);
		mHeadImage = (ImageView) findViewById(R.id.nmgc_setting_head_image);
	}

	private boolean showLoadingCleared ;
	/**
	 * showLoadingCleared remembers whether this call cleared the global isNeedShowLoading flag, so
	 * that only this call restores it, on both success and failure.
	 */
	private void getUserInfo(){
		mFullLoader.showLoading();
		showLoadingCleared = false ;
		if(GameCenterSettings.isNeedShowLoading){
			GameCenterSettings.isNeedShowLoading = false ;
			showLoadingCleared = true ;
		}
		// Kept per call, so a reload that starts before this one answers cannot undo its restore.
		final boolean restore = showLoadingCleared ;
		GameCenterSDK.getInstance().doGetUserInfo(new ApiCallback(){

			@Override
			public void onSuccess(String content, int code) {
				if(restore){
					GameCenterSettings.isNeedShowLoading =  true ;
				}
				insertUserData(new UserInfo(content));
				mFullLoader.dismiss();
				mRightSave.setClickable(true);
				// The flag is reset after insertUserData because, on a reload, filling the editor
				// and radio group fires the listeners added by earlier loads and would otherwise
				// mark fresh data as edited.
				hasChangeInfo = false ;
			}

			@Override
			public void onFailure(String content, int code) {
				if(restore){
					GameCenterSettings.isNeedShowLoading =  true ;
				}
				mFullLoader.showErrorHint();
			}

		});
	}


	private void insertUserData(UserInfo userInfo){


		mTempUserInfo = userInfo ;
		// Clearing and then appending leaves the cursor at the end of the nickname.
		mNickNameEditor.setText("");
		mNickNameEditor.append(userInfo.username);

		// Each load adds another watcher. Every watcher only sets the same flag, so duplicates
		// change nothing else.
		mNickNameEditor.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				hasChangeInfo = true ;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		mSex = userInfo.sex ;
		// A sex value of true means male; the matching default avatar shows until the download
		// below finishes.
		if(userInfo.sex){
			mSexRadioGroup.check(R.id.nmgc_setting_sex_male);
			mHeadImage.setImageResource(R.drawable.nmgc_default_avatar_male);
		}else{
			mSexRadioGroup.check(R.id.nmgc_setting_sex_female);
			mHeadImage.setImageResource(R.drawable.nmgc_default_avatar_female);
		}

		try {
			// A status of "Visitor", in any case, means no bound phone, so the row offers binding;
			// any other status offers a password change. A missing "status" throws JSONException
			// and leaves hasBindPhone and the row text unchanged.
			if("Visitor".equalsIgnoreCase(userInfo.jsonObject.getString("status"))){
				hasBindPhone = false ;
				mChangePWDText.setText(R.string.nmgc_charge_bind);
			}else{
				hasBindPhone = true ;
				mChangePWDText.setText(R.string.nmgc_setting_changepwd);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mSexRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				hasChangeInfo = true ;
				if(checkedId == R.id.nmgc_setting_sex_male){
					mSex = true ;
				}else{
					mSex = false ;
				}
			}

		});

		new ImageUrlAsyncTask().execute(userInfo.profilePictureUrl);
	}

	private OnClickListener OCL = new OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.nmgc_topbar_title_left){
				finish();
			}else if (v.getId() == R.id.nmgc_topbar_title_right){
				// Without edits, Save acts like Cancel. With edits, the nickname must pass
				// Util.inputValidName and must not look like a phone number before it is posted.
				if(hasChangeInfo){
					String name = mNickNameEditor.getText().toString();
					if(!Util.inputValidName(name)){
						Util.makeToast(getString(R.string.nmgc_reg_input_nickname_error), mContext);
						return ;
					}
					if(Util.isPhoneNumber(name)){
						Util.makeToast(getString(R.string.nmgc_reg_input_nickname_not_11number), mContext);
						return ;
					}
					doPostUserInfo();
				}else{
					finish();
				}
			}else if(v.getId() == R.id.nmgc_setting_changepwd_root){
				if(hasBindPhone){
					Intent it = new Intent(mContext,ChangePwdActivity.class);  
					startActivityForResult(it, REQUEST_CHANGEPWD_CODE);
				}else{
					Intent it = new Intent(mContext,BindActivity.class);
					startActivityForResult(it, REQUEST_BINDPHONE_CODE);
				}
			}else if(v.getId() == R.id.nmgc_setting_head_root){
				// Avatar choice dialog: the first option takes a photo and the second picks one
				// from the gallery. Both return under REQUEST_GETPHOTO_CODE, and the dialog closes
				// after either tap.
				final Dialog d = new BaseDialog(mContext,R.style.nmgc_dialog_center);
				d.setContentView(R.layout.nmgc_alert_two_choice);
				d.show();  
				d.setCanceledOnTouchOutside(true);
				TextView choice1 = (TextView) d.findViewById(R.id.nmgc_alert_two_choice1);
				TextView choice2 = (TextView) d.findViewById(R.id.nmgc_alert_two_choice2);

				OnClickListener OCL = new OnClickListener(){

					public void onClick(View v) {
						if(v.getId() == R.id.nmgc_alert_two_choice1){
							UserInfo.doTakePhoto(ProfileSettingActivity.this, REQUEST_GETPHOTO_CODE);
						}else if (v.getId() == R.id.nmgc_alert_two_choice2){
							UserInfo.doPickPhotoFromGallery(ProfileSettingActivity.this, REQUEST_GETPHOTO_CODE);
						}
						d.dismiss();
					}

				};

				choice1.setOnClickListener(OCL);
				choice2.setOnClickListener(OCL);
			}else if(v.getId() == R.id.nmgc_fullload_hint){
				getUserInfo();
			}
		}

	};

	private void doPostUserInfo(){
		// Save is disabled while the request is in flight so a second tap cannot post twice; both
		// callbacks re-enable it.
		mRightSave.setClickable(false);
		UserInfo userInfo = new UserInfo(mNickNameEditor.getText().toString(),mSex,mHeadBitmap );
		final LoadingDialog loadingDialog = new LoadingDialog(mContext,getString(R.string.nmgc_setting_issave));
		loadingDialog.show();
		GameCenterSDK.getInstance().doModifyUserInfo(new ApiCallback(){

			@Override
			public void onSuccess(String content, int code) {
				// Clearing the bitmap stops the next save from resending the same avatar; the
				// reload below also resets hasChangeInfo.
				mHeadBitmap = null ;
				mRightSave.setClickable(true);
				loadingDialog.dismiss();
				getUserInfo();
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
		try{
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == REQUEST_GETPHOTO_CODE&& resultCode == Activity.RESULT_OK) {  
				// The picker returns the bitmap in the "data" extra; only a non-null bitmap marks
				// the form as edited and replaces the shown avatar.
				mHeadBitmap = data.getParcelableExtra("data");  
				if(mHeadBitmap!=null){
					hasChangeInfo = true ;
					mHeadImage.setImageBitmap(mHeadBitmap);
				}
			}
			// From the bind-phone screen, result 1001 reloads the profile, which re-evaluates the
			// status row, and result 1005 closes this screen as well.
			if(requestCode == REQUEST_BINDPHONE_CODE){
				if(resultCode == 1001){
					getUserInfo();
				}else if(resultCode == 1005){
					finish();
				}
			}
		}catch(Exception e){

		}
	}

}
