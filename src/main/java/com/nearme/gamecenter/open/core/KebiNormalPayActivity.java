/*
 * Runs a coin payment screen whose subclasses supply the voucher views through abstract hooks.
 * onCreate reads the PayInfo from the intent and may open the NearMe recharge screen at once; a
 * recharge result with request code 1 and code "1001" then runs NormalKebiPayment, and each
 * outcome is reported through mApiManager under mApiId before the activity finishes.
 * getVouchersInfo fills vouchersNum and mVouchersInfoArray, which initVoucherList needs before it
 * builds the list; showGray and checkEnough need totalNeedAmount already set. Selection lives in
 * selectedVouchers and in class-level isSelected and isGray maps on VoucherInfoAdapter, keyed by
 * list position, and refreshPayInfo turns it into PayInfo fields.
 */
package com.nearme.gamecenter.open.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.core.framework.ApiBusiness;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.framework.business.NormalKebiPayment;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.vouchers.VoucherInfoAdapter;
import com.nearme.gamecenter.open.core.vouchers.VouchersInfo;
import com.nearme.wappay.AppInfo;
import com.nearme.wappay.NearMeRecharge;
import com.nearme.wappay.NearMeRechargeResult;
import com.nearme.wappay.RechargeRequestModel;
import com.oppo.common.EnvConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class KebiNormalPayActivity extends BaseActivity {
	
	public static final String TAG_PAY_INFO = "TAG_PAY_INFO";
	public static final String TAG_AUTO_CHARGE = "TAG_AUTO_CHARGE";
	
	protected PayInfo mPayInfo;
	/**
	 * Static, so the guard in callKebiCharge holds across every instance of this activity until
	 * onActivityResult clears it.
	 */
	protected static boolean sHasShowKebiCharge = false;
	
	//The number of vouchers obtained from server for this transaction
	protected int vouchersNum;
	/**
	 * Positions of the previous and current checked row; the starting 99 is above list.size() for
	 * any list shorter than 99, so the first click clears no earlier row.
	 */
	protected int lastPos = 99;
	protected int currentPos = 99;	
	protected List<VouchersInfo> list;
	protected VoucherInfoAdapter voucherInfoAdapter;
	protected VouchersInfo vInfo;
	public VouchersInfo selectedVouchers = null;
	public boolean getUsrInfoTag  = false;
	public boolean hasVouchersInfoTag = false;
	protected double totalNeedAmount;	
	protected JSONArray mVouchersInfoArray;
	private View footerView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mPayInfo = (PayInfo) getIntent().getParcelableExtra(TAG_PAY_INFO);
        boolean isAutoCharge = getIntent().getBooleanExtra(TAG_AUTO_CHARGE, false);
        if (isAutoCharge) {
        	// The stored amount is divided by 100 before the charge, so an amount of 250 is
        	// requested as 2.5.
        	callKebiCharge(mPayInfo.getAmount() / 100d);
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result of request code 1 clears the static flag, which lets callKebiCharge open the
        // recharge screen again; only RESULT_OK is handled further.
        if (requestCode == 1) {
            sHasShowKebiCharge = false;
        }
        if (resultCode == RESULT_OK && requestCode == 1) {
        	try {
        		// A missing extra, a code other than "1001", or any exception while reading the
        		// result all end in the same failure report.
        		NearMeRechargeResult nmrr = (NearMeRechargeResult) data.getParcelableExtra("RechargeResult");
    			if (nmrr == null) {
    				triggerFailure();
    			} else {
    				if (nmrr.getResultCode().equals("1001")) {
    					triggerOk(mPayInfo);
    				} else {
        				triggerFailure();
    				}
    			}
    		} catch (Exception ex) {
    			triggerFailure();
    		}
        }
    }

    /**
     * Starts the payment business call; its success path calls callbackOk and its failure path
     * passes the returned text and status code on unchanged, and both finish this activity first.
     */
    protected void triggerOk(PayInfo payInfo) {
    	ApiCallback apiCallback = new ApiCallback() {
    		@Override
        	public void onSuccess(String rlt, int statusCode) {
				finish();
				callbackOk();
			}

			@Override
			public void onFailure(String rlt, int statusCode) {
				finish();
				mApiManager.triggerFailure(mApiId, rlt, statusCode);
			}
    	};
    	ApiBusiness apiBusiness = NormalKebiPayment.createNKP(apiCallback, mApiManager, payInfo, this);
        apiBusiness.executeSelf();
    }
    
    protected void callKebiCharge(double totalAmount) {
    	// Stops a second recharge screen from opening while one is already shown, for example on a
    	// repeat call from onCreate.
    	if (sHasShowKebiCharge) {
    		return;
    	}
    	sHasShowKebiCharge = true;

    	// These are global static fields, so the values chosen by EnvConstants.DEBUG affect every
    	// later NearMe recharge in the process.
    	AppInfo.NOTIFY_URL = "";
    	if (EnvConstants.DEBUG) {
    		AppInfo.PARTNER_ID = "YOUR_DEBUG_PARTNER_ID";
            AppInfo.RSA_PRIVATE_KEY = "YOUR_DEBUG_RSA_PRIVATE_KEY";
    	} else { 
    		AppInfo.PARTNER_ID = "YOUR_PARTNER_ID";
            AppInfo.RSA_PRIVATE_KEY = "YOUR_RSA_PRIVATE_KEY";
    	}

    	String appKey = GCInternal.getInstance().getmGameCenterSettings().app_key;
    	RechargeRequestModel re = new RechargeRequestModel(mAccountManager.getCurrentLoginAccount().getTokenKey(), 
    			mAccountManager.getCurrentLoginAccount().getTokenSecret(), totalAmount + "", "-1", appKey);
    	NearMeRecharge nmr = new NearMeRecharge(this);
    	nmr.recharge(re, GameCenterSettings.isOritationPort);
    }

    protected void triggerFailure() {
    	// Reports code 4001 with its mapped text, then closes the screen.
    	int code = 4001;
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
		finish();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
    	// Leaving with the back button always counts as a failure, reported with code 1008 after
    	// the default back handling.
    	int code = 1008;
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
	}
	
	/************************************************************/
	/******* Voucher List Part **********************************/
	
	protected void getVouchersInfo(PayInfo payInfo, final Activity activity){
		// The count sent to the server is the raw PayInfo amount, not the value divided by 100
		// that callKebiCharge uses.
		String extendInfo = "appKey=" 
				+ GCInternal.getInstance().getGameCenterSettings().app_key +
				"&count=" + payInfo.getAmount();
		GameCenterSDK.getInstance().doGetVouchersInfo(new ApiCallback(){
			@Override
			public void onSuccess(String content, int code) {
				try {
					JSONObject jsonRlt = new JSONObject(content);
					// A total of zero or less hides the voucher list, as a JSON error does.
					vouchersNum = Integer.parseInt(jsonRlt.getString("totalNum"));
					// totalNum is read as a string and parsed, so a non-numeric value throws
					// NumberFormatException, which this catch does not handle.
					if (vouchersNum <= 0){
						dismissVoucherList();
					}else{
						hasVouchersInfoTag = true;
						mVouchersInfoArray = jsonRlt.getJSONArray("vouList");
						showVoucherList();
						initVoucherList();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					vouchersNum = 0;
					dismissVoucherList();
				}
			}

			@Override
			public void onFailure(String content, int code) {
	    		Toast.makeText(activity, getResources().getString(GetResource.getStringResource("get_vouchers_info_failed")), Toast.LENGTH_LONG).show();
	    		vouchersNum = 0;
	    		dismissVoucherList();
			}
		}, extendInfo, activity);
	}
	
	public abstract void showVoucherList();
	public abstract void dismissVoucherList();
	
	protected void initVoucherList(final ListView vouchersList, final LinearLayout kebiBottomCountRoot
			, final LinearLayout kebiRightCountRoot){
		list = new ArrayList<VouchersInfo>();
		// When the count is above showCountTwo and not equal to showCountThree, only the first
		// showCountTwo entries are parsed now and the rest wait for a footer click; otherwise all
		// vouchersNum entries are parsed.
		if (vouchersNum > VoucherInfoAdapter.showCountTwo && vouchersNum != VoucherInfoAdapter.showCountThree){
			for (int i = 0; i < VoucherInfoAdapter.showCountTwo; i++) {
				JSONObject vouchersInfo;
				try {
					vouchersInfo = mVouchersInfoArray.getJSONObject(i);
					int price = vouchersInfo.getInt("vouCount");
					int type = vouchersInfo.getInt("type");
					int amountCondition = vouchersInfo.getInt("minCousume");
					int voucherId = vouchersInfo.getInt("id");
					vInfo = new VouchersInfo(price, type, amountCondition, voucherId);
					list.add(vInfo);
				} catch (JSONException e) {
					// A malformed entry is skipped alone, so the list can end up shorter than
					// vouchersNum.
					e.printStackTrace();
				}
			}
			// With more than showCountTwo vouchers, show the "more" footer; with exactly showCountThree
			// vouchers, no footer is needed and all of them are shown
			footerView = LayoutInflater.from(mContext).inflate(GetResource.getLayoutResource("show_more_info"), null, false);
			vouchersList.addFooterView(footerView);
		}else{
			for (int i = 0; i < vouchersNum; i++) {
				JSONObject vouchersInfo;
				try {
					vouchersInfo = mVouchersInfoArray.getJSONObject(i);
					int price = vouchersInfo.getInt("vouCount");
					int type = vouchersInfo.getInt("type");
					int amountCondition = vouchersInfo.getInt("minCousume");
					int voucherId = vouchersInfo.getInt("id");
					vInfo = new VouchersInfo(price, type, amountCondition, voucherId);
					list.add(vInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		voucherInfoAdapter = new VoucherInfoAdapter(mContext, list);
		vouchersList.setAdapter(voucherInfoAdapter);
		
        // check for gray 
        showGray(totalNeedAmount);
        // set default voucher 
        setDefaultVoucher();
        
        vouchersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Object tag = view.getTag();
            	// Voucher rows carry a ViewHolder tag; any other clicked view is treated as the
            	// footer that loads the remaining vouchers.
            	if (tag instanceof VoucherInfoAdapter.ViewHolder) {
	                VoucherInfoAdapter.ViewHolder viewHolder = (VoucherInfoAdapter.ViewHolder) tag;
	                viewHolder.voucherCheck.toggle(); 
	                
	                // The earlier row is unchecked so at most one voucher stays selected; clicking
	                // the same row twice toggles it off and clears selectedVouchers.
	                lastPos = currentPos;
	                currentPos = position;
	                if (lastPos <= list.size()) {
	                	VoucherInfoAdapter.isSelected.put(lastPos, false);
	                }
	                VoucherInfoAdapter.isSelected.put(position, viewHolder.voucherCheck.isChecked()); // The adapter keeps the check state, since recycled CheckBoxes don't
	               	if (viewHolder.voucherCheck.isChecked()){
	               		selectedVouchers = list.get(position);
	               	} else {
	               		selectedVouchers = null;
	               	}
	               	
	               	// The selection has changed, so the subclass re-checks whether the amount is
	               	// enough.
	               	checkEnough();
	               	
	                voucherInfoAdapter.notifyDataSetChanged();
            	} else {
        			if (vouchersNum > VoucherInfoAdapter.showCountTwo){
        				// Appends entries from index showCountTwo onward, after the ones already
        				// shown, then removes the footer so the rest cannot be appended twice.
        				for (int i = VoucherInfoAdapter.showCountTwo; i < vouchersNum; i++) {
        					JSONObject vouchersInfo;
        					try {
        						vouchersInfo = mVouchersInfoArray.getJSONObject(i);
        						int price = vouchersInfo.getInt("vouCount");
        						int type = vouchersInfo.getInt("type");
        						int amountCondition = vouchersInfo.getInt("minCousume");
        						int voucherId = vouchersInfo.getInt("id");
        						vInfo = new VouchersInfo(price, type, amountCondition, voucherId);
        						list.add(vInfo);
        					} catch (JSONException e) {
        						e.printStackTrace();
        					}
        				}
        				vouchersList.removeFooterView(footerView);
        				
        				// refresh the list
        				voucherInfoAdapter.refreshList(list);
        				// Once every voucher is listed, the count display moves from the bottom
        				// area to the right-hand area.
        				kebiBottomCountRoot.setVisibility(View.GONE);
        				kebiRightCountRoot.setVisibility(View.VISIBLE);
        				 
        		        // check for gray 
        		        showGray(totalNeedAmount);
        		        voucherInfoAdapter.notifyDataSetChanged();
        			}
            	}
            }
        });
	}
	
	public abstract void initVoucherList();
	
	/**
	 * Only credit vouchers are judged; other types keep whatever gray state they already have in
	 * the map.
	 */
	public void showGray(double totalNeedAmount){
        // check for gray 
        for (int i=0; i < list.size(); i++){
        	VouchersInfo vouchers = list.get(i);
        	if (vouchers.type == VouchersInfo.CREDIT_VOUCHERS){
        		// A credit voucher is usable only when its minimum consumption does not exceed totalNeedAmount
        		if (vouchers.amountCondition < totalNeedAmount || (Math.abs(totalNeedAmount - vouchers.amountCondition) < 0.000001)) {
		        	VoucherInfoAdapter.isGray.put(i, false);
		        } else {
		        	VoucherInfoAdapter.isGray.put(i, true);
		        	// A grayed voucher that was selected loses the selection, so refreshPayInfo
		        	// will not apply it; this reads isSelected for every credit row, so each row
		        	// needs an entry.
		        	if (VoucherInfoAdapter.isSelected.get(i).equals(true)){
		        		selectedVouchers = null;
		        	}
		        	VoucherInfoAdapter.isSelected.put(i, false);
		        }        		
        	}
        }
        voucherInfoAdapter.notifyDataSetChanged();
	}
	
	/**
	 * check whether the amount is enough to charge
	 */
	public abstract void checkEnough();

	/**
	 * Example: need 100 with a credit voucher of price 30 gives amount 70 and count 30; a
	 * non-credit voucher of price 120 gives amount 0 and count 100, so the count never exceeds the
	 * need.
	 */
	public void refreshPayInfo(PayInfo payInfo){
		if (selectedVouchers == null){
			payInfo.setVoucherId(0);
			payInfo.setVoucherType(0);
			payInfo.setVoucherCount(0);
			// The int cast truncates, so a need of 99.9 is stored as 99.
			payInfo.setAmount((int)totalNeedAmount);
		}else{
			payInfo.setVoucherId(selectedVouchers.vouchersId);
			payInfo.setVoucherType(selectedVouchers.type);
			if (selectedVouchers.type == VouchersInfo.CREDIT_VOUCHERS){
				payInfo.setVoucherCount(selectedVouchers.price);
				payInfo.setAmount((int)(totalNeedAmount - selectedVouchers.price));
			}else{
				if (totalNeedAmount > selectedVouchers.price){
					payInfo.setAmount((int)(totalNeedAmount - selectedVouchers.price));
					payInfo.setVoucherCount(selectedVouchers.price);
				}else{
					payInfo.setAmount(0);
					payInfo.setVoucherCount((int)totalNeedAmount);
				}
			}
		}
	}
	
	// Set the default voucher to be selected when it's shown for the first time
	private void setDefaultVoucher() {
		// Expects isGray to hold an entry for position 0, so the list must not be empty when this
		// runs.
		if (VoucherInfoAdapter.isGray.get(0).equals(false)) {
			VoucherInfoAdapter.isSelected.put(0, true);
			selectedVouchers = list.get(0);
			currentPos = 0;
			// checkEnough waits until both the voucher data and the user info have arrived, as
			// each flag records.
			if (hasVouchersInfoTag && getUsrInfoTag){
				checkEnough();
			}
		}
	}
}
