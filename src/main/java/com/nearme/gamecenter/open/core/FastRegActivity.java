/*
 * Runs an SMS-based one-tap registration. On tap it picks a SIM slot from the "supportSIM" extra,
 * asking the user when both slots may be used, reads that slot's subscriber id and texts it to a
 * number passed in the intent. A 30-second main-looper timeout races a receiver for the send and
 * delivery broadcasts. A delivery report inside that window cancels the timeout and starts
 * goToOneKeyReg, which queries the account service with the chosen IMSI on a shared executor and
 * retries on failure. On success it opens OneKeyRegSuccessActivity with the returned mobile number
 * and verify code.
 */
package com.nearme.gamecenter.open.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.InternalUtils;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.AccountExistAlertDialog;
import com.nearme.gamecenter.open.core.view.ChosePhoneNumDialog;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.open.AccountAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FastRegActivity extends LogOrRegBaseActivity {
	private LinearLayout mOneKeyRegBtn;
	private RelativeLayout mChangeRegMethordBtn;
	
	/**
	 * Read from the "supportSIM" extra in initData and defaults to 0 when the extra is absent;
	 * checkToReg and mSelectCB handle only 1 to 4 and treat any other value as not supported.
	 */
	private int mSupportSIMInd = 0; // 0 none;1 sim_1 only; 2 sim_2 only; 3 both sim_1 and sim_2; 4 single sim card
	/**
	 * Static, so it outlives this activity instance; it is set to the chosen slot just before each
	 * send.
	 */
	public static int mSelectedInd = 0; //0 sim_1,1 sim_2
	
	private String sim1NumAddr = null;
	private String sim2NumAddr = null;
	private String mSelectedImsi;
	private String mSelectedNumAddr;
	
	/**
	 * ChosePhoneNumDialog's onSelected id is compared with these two values to tell which slot the
	 * user picked.
	 */
	public static int selectedSIM1 = 1;
	public static int selectedSIM2 = 2;

	private ChosePhoneNumDialog mChoseSimDialog;
	private AccountExistAlertDialog mAccountExistDialog;
	
	/**
	 * These action strings must match between the PendingIntents built in sendSMS and the
	 * IntentFilter in registReceivers, or the receiver never hears the results.
	 */
	String ACTION_SMS_SEND = "ACTION_SMS_SEND";
	String ACTION_SMS_DELIVERY = "ACTION_SMS_DELIVERY";
	String ACTION_REQUEST_REG_AGAIN = "ACTION_REQUEST_REG_AGAIN";

	private SMSReceiver mSmsReceiver;
	private Intent mIntent;
	/**
	 * Holds the timeout posted by the most recent runDelay; every removeCallbacks call cancels
	 * whichever runnable this field holds at that moment.
	 */
	private Runnable delayGetMsgRltRunnable;
	/**
	 * Counts retries in goToOneKeyReg; with mMaxTryTimes at 3 a failing query is sent four times
	 * in all (0→1→2→3, then 3 >= 3 shows the failure toast).
	 */
	private int requestTimes = 0;
	private final int mMaxTryTimes = 3;
	/**
	 * Passed to sendSMS as the slot type: mSingalCardType sends through the default SmsManager,
	 * mDoubleCardType through InternalUtils.sendTextMessage with a slot index.
	 */
	private int mSingalCardType = 0;
	private int mDoubleCardType = 1;
	
	public FastRegActivity(){}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource.getLayoutResource("nmgc_fast_reg"));
		// setFinishOnTouchOutside exists only from API level 11, hence the guard.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		}
		initViews();
		initData();
		// The receiver is registered in onCreate, before any tap can send a message, so no send or
		// delivery broadcast is missed.
		registReceivers();
	}

	
	private void initViews(){
		mOneKeyRegBtn = (LinearLayout)findViewById(GetResource.getIdResource("nmgc_one_key_reg_root"));
		mChangeRegMethordBtn = (RelativeLayout)findViewById(GetResource.getIdResource("nmgc_regist_another_way"));
		mOneKeyRegBtn.setOnClickListener(OCL);
		mChangeRegMethordBtn.setOnClickListener(OCL);
	}
	
	private void initData(){
		mIntent = getIntent();
		mSupportSIMInd = mIntent.getIntExtra("supportSIM", 0);
	}
	
	View.OnClickListener OCL = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == GetResource.getIdResource("nmgc_one_key_reg_root")){
				// The loading indicator goes up before checkToReg; each branch there that gives up
				// dismisses it again.
				showLoadingSecond(getResources().getString(GetResource.getStringResource("nmgc_waiting_hint")));
				checkToReg();
			}else if(v.getId() == GetResource.getIdResource("nmgc_regist_another_way")){
				goAnotherWayReg();
			}
		}
	};

	/**
	 * Finishing here means Back from the next screen does not return to fast registration.
	 */
	private void goAnotherWayReg(){
		Intent it = new Intent();
		it.setClass(mContext, NormalPhoneRegActivity.class);
		it.putExtra("api_id", mApiId);
		startActivity(it);
	
		finish();
	}
	
	/**
	 * In modes 1 and 2 the code sends at once when the other slot is empty, and shows the chooser
	 * when both slots are present. For example, mode 1 with slot index 1 absent sends through slot
	 * 0. Mode 3 always shows the chooser.
	 */
	private void checkToReg(){		
		if(mSupportSIMInd == 1){
			if(InternalUtils.checkSIMAbsent(mContext, 0) && InternalUtils.checkSIMAbsent(mContext, 1)){
				Toast.makeText(mContext, getResources().getString(GetResource.getStringResource("nmgc_sim_absent")), 
						Toast.LENGTH_LONG).show();
				dismissLoadingSecond();
				return;
			}
			sim1NumAddr = mIntent.getStringExtra("sim1NumAddr");
			if(InternalUtils.checkSIMAbsent(mContext, 1)){
				mSelectedInd = 0;
				sendMsgToCheckNum(mContext, 0, sim1NumAddr, mDoubleCardType);
			}else{
				showChoseSIMDialog();
			}
		}else if(mSupportSIMInd == 2){
			if(InternalUtils.checkSIMAbsent(mContext, 0) && InternalUtils.checkSIMAbsent(mContext, 1)){
				Toast.makeText(mContext, getResources().getString(GetResource.getStringResource("nmgc_sim_absent")), 
						Toast.LENGTH_LONG).show();
				dismissLoadingSecond();
				return;
			}
			sim1NumAddr = mIntent.getStringExtra("sim1NumAddr");
			if(InternalUtils.checkSIMAbsent(mContext, 0)){
				mSelectedInd = 1;
				sendMsgToCheckNum(mContext, 1, sim1NumAddr, mDoubleCardType);
			}else{
				showChoseSIMDialog();
			}
		}else if(mSupportSIMInd == 4){
			// single sim card: get its imsi
			if(InternalUtils.checkSingleSIMAbsent(mContext)){
				Toast.makeText(mContext, getResources().getString(GetResource.getStringResource("nmgc_sim_absent")), 
						Toast.LENGTH_LONG).show();
				dismissLoadingSecond();
				return;
			}
			sim1NumAddr = mIntent.getStringExtra("sim1NumAddr");
			// The single-card path uses the slot-less subscriber id and mSingalCardType, so
			// sendSMS uses the default SmsManager.
			mSelectedImsi = InternalUtils.getSubscriberId(mContext);
			mSelectedNumAddr = sim1NumAddr;
			mSelectedInd = 0;
			sendSMS(0, mSelectedNumAddr, mSelectedImsi, mSingalCardType);
		}else if(mSupportSIMInd == 3){
			sim1NumAddr = mIntent.getStringExtra("sim1NumAddr");
			sim2NumAddr = mIntent.getStringExtra("sim2NumAddr");
			showChoseSIMDialog();
		}else{
			dismissLoadingSecond();
			Toast.makeText(mContext, getResources().getString(GetResource.getStringResource("nmgc_fast_reg_not_support")), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Static and bound to the main looper, so a posted timeout can outlive the activity; onDestroy
	 * and the receiver remove it.
	 */
	static Handler mDelayHandler = new Handler(Looper.getMainLooper()){};
	private void runDelay(){
		delayGetMsgRltRunnable = new Runnable() {
			
			@Override
			public void run() {
				dismissLoadingSecond();
				Toast.makeText(mContext, getResources().getString(GetResource.getStringResource("nmgc_fast_reg_fail")), 
						Toast.LENGTH_LONG).show();
			}
		};
		// Unless a send failure or a delivery report removes it within 30 s, this dismisses
		// loading and shows the failure toast.
		mDelayHandler.postDelayed(delayGetMsgRltRunnable, 30*1000);
	}

	private void showChoseSIMDialog(){
		if(isFinishing())
			return;
		String num1;
		String num2;
		
		// If either slot's number is empty, both labels fall back to generic slot names, so the
		// dialog never mixes a number with a placeholder.
		if(InternalUtils.getLine1Number(mContext,0).equalsIgnoreCase("") || InternalUtils.getLine1Number(mContext,1).equalsIgnoreCase("")){
			num1 = getResources().getString(GetResource.getStringResource("nmgc_sim_id_1"));
			num2 = getResources().getString(GetResource.getStringResource("nmgc_sim_id_2"));
		}else{
			num1 = InternalUtils.getLine1Number(mContext,0);
			num2 = InternalUtils.getLine1Number(mContext,1);
		}

		mChoseSimDialog = new ChosePhoneNumDialog(mContext, GetResource.getStyleResource("Theme_Dialog_Custom_SwitchAccount"), 
				num1,num2);
		mChoseSimDialog.setSelectCB(mSelectCB);
		mChoseSimDialog.show();
	}
	
	private void showAccountExistDialog(){
		if(isFinishing())
			return;
		mAccountExistDialog = new AccountExistAlertDialog(mContext, GetResource.getStyleResource("Theme_Dialog_Custom_SwitchAccount"));
		mAccountExistDialog.setSelectCB(new AccountExistAlertDialog.SelectCB() {
			
			@Override
			public void onSelected() {
				dismissAccountExistDialog();
			}
		});
		mAccountExistDialog.show();
	}
	
	private void dismissAccountExistDialog(){
		if(isFinishing())
			return;
		if(mAccountExistDialog != null){
			mAccountExistDialog.dismiss();
			mAccountExistDialog = null;
		}
	}
	
	/**
	 * Mode 1 proceeds only when slot 1 is picked, mode 2 only when slot 2 is picked, and mode 3
	 * with either slot; any other pick shows the not-supported toast.
	 */
	private ChosePhoneNumDialog.SelectCB mSelectCB = new ChosePhoneNumDialog.SelectCB(){
		@Override
		public void onSelected(int simId) {
			if(mSupportSIMInd == 1){
				if(simId == selectedSIM1){
					mSelectedInd = 0;
					sendMsgToCheckNum(mContext, 0, sim1NumAddr, mDoubleCardType);
				}else{
					dismissLoadingSecond();
					Toast.makeText(mContext, getResources().getString(GetResource.getStringResource("nmgc_fast_reg_not_support")), 
							Toast.LENGTH_LONG).show();
				}
			}else if(mSupportSIMInd == 2){
				if(simId == selectedSIM2){
					mSelectedInd = 1;
					sendMsgToCheckNum(mContext, 1, sim1NumAddr, mDoubleCardType);
				}else{
					dismissLoadingSecond();
					Toast.makeText(mContext, getResources().getString(GetResource.getStringResource("nmgc_fast_reg_not_support")), 
							Toast.LENGTH_LONG).show();
				}
			}else if(mSupportSIMInd == 3){
				if(simId == selectedSIM1){
					mSelectedInd = 0;
					sendMsgToCheckNum(mContext, 0, sim1NumAddr, mDoubleCardType);
				}else{
					mSelectedInd = 1;
					sendMsgToCheckNum(mContext, 1, sim2NumAddr, mDoubleCardType);
				}
			}else{
				dismissLoadingSecond();
				Toast.makeText(mContext, getResources().getString(GetResource.getStringResource("nmgc_fast_reg_not_support")), 
						Toast.LENGTH_LONG).show();
			}
			
		}
	};
	
	private void sendMsgToCheckNum(Context context, int which, String objAddr, int type){
		// The chosen slot's subscriber id becomes the SMS body and stays in mSelectedImsi for the
		// later query in goToOneKeyReg.
		mSelectedImsi = InternalUtils.getSubscriberId(context, which);//get subscriberId
		sendSMS(which, objAddr, mSelectedImsi, type);
	}	
	
	private void registReceivers(){
		mSmsReceiver = new SMSReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SMS_DELIVERY);
		filter.addAction(ACTION_SMS_SEND);
		registerReceiver(mSmsReceiver, filter);
	}
	
	/**
	 * smsBody carries the subscriber id; soltType chooses between the default SmsManager and the
	 * slot-aware InternalUtils sender.
	 */
	private void sendSMS(int which, String smsAddress, String smsBody, int soltType){
		// The timeout starts before sending, so a message that never reports back still ends the
		// wait.
		runDelay();
 		// The stored send time is read back by the delivery branch of SMSReceiver to judge whether
 		// the report came too late.
 		GCInternal.getInstance().saveLongPreByTag("open.msg_send_time", System.currentTimeMillis());
		SmsManager smsMag = SmsManager.getDefault();
		Intent sendIntent = new Intent(ACTION_SMS_SEND);
		PendingIntent sendPI = PendingIntent.getBroadcast(this, 0 , sendIntent, 0);
		Intent deliveryIntent = new Intent(ACTION_SMS_DELIVERY);
		PendingIntent deliveryPI = PendingIntent.getBroadcast(this, 0 , deliveryIntent, 0);
		
		LogUtil.i("byl", "sending");
		if(soltType == mSingalCardType){
			// Bodies over 70 characters are split with divideMessage. Each part reuses the same
			// PendingIntents, so each part can fire its own send and delivery broadcast.
			if(smsBody.length() > 70){	
				ArrayList<String> msgs = smsMag.divideMessage(smsBody);
				for(String msg : msgs){
					smsMag.sendTextMessage(smsAddress, null, msg, sendPI, deliveryPI);
				}
				
			}else{
				smsMag.sendTextMessage(smsAddress, null, smsBody, sendPI, deliveryPI);
			}
		}else{
			// The dual-card path sends the whole body through the slot index, without splitting.
			InternalUtils.sendTextMessage(which, smsAddress, null, smsBody, sendPI, deliveryPI);
		}
	}
	
	public class SMSReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			// getResultCode returns the SMS result attached to the PendingIntent;
			// Activity.RESULT_OK means success and any other code is a failure.
			int resultCode = getResultCode();
			if(actionName.equals(ACTION_SMS_SEND)){

				switch (resultCode) {
				case Activity.RESULT_OK:
					Log.i("byl", "received ACTION_SMS_SEND_OK");
					break;
				// Removing the timeout here keeps the failure toast from showing a second time
				// when 30 s pass.
				default:
					dismissLoadingSecond();
					Toast.makeText(mContext, getResources().getString(GetResource.getStringResource("nmgc_fast_reg_fail_cannot_send")), Toast.LENGTH_LONG).show();
					if(mDelayHandler != null)
						mDelayHandler.removeCallbacks(delayGetMsgRltRunnable);
					break;
				}
			}else if(actionName.equals(ACTION_SMS_DELIVERY)){
				switch (resultCode) {
				case Activity.RESULT_OK:
					Log.i("byl", "received ACTION_SMS_DELIVERY_OK");
					//判断是否到了超时时间  30秒
					long now = System.currentTimeMillis();
					Long msgSendTime = GCInternal.getInstance().getLongPreByTag("open.msg_send_time");
					// Example: sent at time t and delivered at t+31000 gives 31000 >= 30000, so
					// the code only dismisses loading because the timeout toast already fired.
					// Delivered at t+5000, it cancels the timeout and continues to registration.
					if(now - msgSendTime >= 30*1000 && 0 != msgSendTime){
						dismissLoadingSecond();
						return;
					}else{
						if(mDelayHandler != null)
							mDelayHandler.removeCallbacks(delayGetMsgRltRunnable);
					}
					goToOneKeyReg();
					break;
				default:
					dismissLoadingSecond();
					Toast.makeText(mContext, getResources().getString(GetResource.getStringResource("nmgc_fast_reg_fail")), Toast.LENGTH_LONG).show();
					if(mDelayHandler != null)
						mDelayHandler.removeCallbacks(delayGetMsgRltRunnable);
					break;
				}
			}
		}
	}

	/**
	 * MessageUtil's handler carries the worker's Bundle back to onSuccess or onFailure; only
	 * resultCode "9003" from the service leads to onSuccess.
	 */
	private void goToOneKeyReg(){
		
		Handler handler = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
			
			@Override
			public void onSuccess(Bundle data) {
				dismissLoadingSecond();
				Intent it = new Intent();
				it.setClass(mContext, OneKeyRegSuccessActivity.class);
				it.putExtra("api_id", mApiId);
				it.putExtra("mobile", data.getString("mobile"));
				it.putExtra("verifyCode", data.getString("verifyCode"));
				it.putExtra("selectedImsi", data.getString("selectedImsi"));
				it.putExtra("bind_to_visitor", data.getBoolean("isVisitor"));
				startActivity(it);

				finish();
			}
			
			@Override
			public void onFailure(Bundle data) {
				if(data != null){
					String rltCode = data.getString("resultCode");
					String rltMsg = data.getString("resultMsg");
					// Result code 9005 shows the account-exist dialog without retrying; any other
					// failure code retries until requestTimes reaches mMaxTryTimes.
					if("9005".equalsIgnoreCase(rltCode)){
						dismissLoadingSecond();
						showAccountExistDialog();
					}else{
						 //重试，超过mMaxTryTimes次后提示失败
						if(requestTimes >= mMaxTryTimes){
							dismissLoadingSecond();
							Toast.makeText(mContext, rltMsg + "\n" + getResources().getString(GetResource.getStringResource("nmgc_fast_reg_fail")), Toast.LENGTH_LONG).show();
						}else{
							requestTimes += 1;
							// Each retry builds a fresh handler and runnable and reuses
							// mSelectedImsi, so it queries the same subscriber id again.
							goToOneKeyReg();
						}
					}
				}
			}
		});
		Runnable r = new Runnable() {

			@Override
			public void run() {
				Bundle b = new Bundle();
				AccountParams authParam = new AccountParams();
				authParam.add("imsi", mSelectedImsi);
				try {
					String rlt = AccountAgent.getInstance().getOneKeyRegInfo(mContext, getAccessToken(), authParam);
					try {
						JSONObject jsonRlt = new JSONObject(rlt);
						if("9003".equalsIgnoreCase(jsonRlt.getString("resultCode"))){
							
							b.putString("mobile", jsonRlt.getString("mobile"));
							b.putString("verifyCode", jsonRlt.getString("verifyCode"));
							b.putString("selectedImsi", mSelectedImsi);
							// isVisitor is true whenever the key is present and not null, whatever
							// its value.
							if(jsonRlt.isNull("isVisitor")){
								b.putBoolean("isVisitor", false);
							}else{
								b.putBoolean("isVisitor", true);
							}
							
							MessageUtil.sendOkToHandler(handler, b);
						}else{
							b.putString("resultMsg", jsonRlt.getString("resultMsg"));
							b.putString("resultCode", jsonRlt.getString("resultCode"));
							MessageUtil.sendFailToHandler(handler, b);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						b.putString("resultMsg", "return type error,not json");
						b.putString("resultCode", String.valueOf(1009));
						MessageUtil.sendFailToHandler(handler, b);
					} 
				} catch (NearMeException e) {
					e.printStackTrace();
					String message = "";
					// For code 1006 the exception's own message is used and its status code is
					// added under "statusCode"; other codes get a message from
					// Util.getStringByCode. resultCode always comes from getStatusCode.
					int code = Util.changeCauseToCode(e);
					if (code == 1006) {
						message = e.getMessage();
						b.putString("statusCode", e.statusCode + "");
					} else {
						message = Util.getStringByCode(code);
					}
					b.putString("resultMsg", message);
					b.putString("resultCode", String.valueOf(e.getStatusCode()));
					MessageUtil.sendFailToHandler(handler, b);
				}
			
			}
		};
		// The network call runs on mGCInternal's executor, off the main thread; results come back
		// only through the handler.
		mGCInternal.getExecutorService().execute(r);
	}
	
	@Override
	public void onBackPressed() {
		// After the default back handling, the API call for mApiId is reported as failed with code
		// 1008.
		super.onBackPressed();
		int code = 1008;
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(1008), code);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering the receiver and removing the timeout keeps the static main-looper handler
		// from showing a toast for a destroyed activity.
		unregisterReceiver(mSmsReceiver);
		if(mDelayHandler != null)
			mDelayHandler.removeCallbacks(delayGetMsgRltRunnable);
	}
	
}
