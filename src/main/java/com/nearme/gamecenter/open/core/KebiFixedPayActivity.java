/*
 * Shows a fixed-amount payment dialog for a FixedPayInfo taken from mPayInfo, loads the user's
 * balance and decides whether balance plus vouchers cover the amount. initData validates the pay
 * info, starts the voucher lookup and tryGetUserInfo; its success callback fills the account view
 * and hint, then runs checkEnough, which sets hasEnoughCash and the button text. The OK button
 * either pays through the parent's triggerOk or starts a recharge in yuan. This class's own
 * triggerOk and triggerFailure only reload user info or show a toast, so the dialog stays open
 * after a recharge.
 */
package com.nearme.gamecenter.open.core;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.FixedPayInfo;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.model.UserInfo;

import java.text.DecimalFormat;

/**
 * kebi固定金额支付窗
 */
public class KebiFixedPayActivity extends KebiNormalPayActivity{
	
	private FullLoader mFullLoader;
	private TextView mCloseButton; // 关闭
	private TextView mCountTextBottom;  // 消耗金额
	private TextView mCountTextRight;  // 消耗金额
	private LinearLayout mKebiBottomCountRoot;
	private LinearLayout mKebiRightCountRoot;
	private TextView mNeedKebiPre;
	private TextView mNeedKebiBellow;
	private TextView mAccountName; // 用户名
	private TextView mAccountBalance; // 余额
	private TextView mProductName; // 商品名
	private TextView mEnoughHint; // 提示
	private TextView mNotEnougnHint; // 提示
	private TextView mInputText;  // 商品数量
	private TextView mNeedButton; // 按钮
	private LinearLayout mOKButton;  //按钮包裹
	private ListView mVouchersList;
	private UserInfo mUserInfo; // 用户信息
	/**
	 * Starts true and is changed only by checkEnough, so its value before user info loads is the
	 * initial one.
	 */
	private volatile boolean hasEnoughCash = true;
	private FixedPayInfo mFixedPayInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource.getLayoutResource("nmgc_kebi_fixed_payment_dialog"));
		initViews();
		initData();
	}
	
    private void initViews(){
		// Tapping the error hint reruns all of initData: validation, voucher lookup and the
		// user-info fetch.
		mFullLoader = new FullLoader((ViewGroup) findViewById(GetResource.getIdResource("inc_loading_full_root")));
		mFullLoader.setErrorHintOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initData();
			}
		});
		mCloseButton = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_title_close_button"));
		mAccountName = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_account_name"));
		mAccountBalance = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_balance"));
		mProductName = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_product_name"));
		mEnoughHint = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_input_hint_ok"));
		mNotEnougnHint = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_input_hint_failure"));
		mNeedButton = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_ok_button"));
		mCountTextBottom = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_count_bottom"));
		mCountTextRight = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_count_right"));
		mKebiBottomCountRoot = (LinearLayout) findViewById(GetResource.getIdResource("kebi_count_bottom_root"));
		mKebiRightCountRoot = (LinearLayout) findViewById(GetResource.getIdResource("kebi_count_right_root"));
		mNeedKebiPre = (TextView) findViewById(GetResource.getIdResource("nmgc_need_kebi_pre"));
		mNeedKebiBellow = (TextView) findViewById(GetResource.getIdResource("nmgc_need_kebi_bellow"));
		mInputText = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_input"));
		mVouchersList = (ListView) findViewById(GetResource.getIdResource("nmgc_kebi_vouchers_list"));
		mOKButton = (LinearLayout) findViewById(GetResource.getIdResource("nmgc_ok_btn_root"));
		mOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onComplete();
			}
		});
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The close button reports failure code 1008 and ends the activity.
				int code = 1008;
				mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
				finish();
			}
		});
    }
    
    private void initData(){
    	// The instanceof test also rejects null; on a mismatch mFixedPayInfo keeps its earlier
    	// value, which is null on the first run.
    	if(mPayInfo != null && mPayInfo instanceof FixedPayInfo) {
    		mFixedPayInfo = (FixedPayInfo) mPayInfo;
    	}
    	// PayInfo 为空或类型不对
    	if(mFixedPayInfo == null) {
    		Util.makeToast(getString(GetResource.getStringResource("nearmepay_KebiFixedPay_params_invalid")), this);
    		finish();
    		return;
    	}
    	
    	if(mFixedPayInfo.getProductName() != null) {
    		mProductName.setText(mFixedPayInfo.getProductName());
    	}
    	
    	getVouchersInfo(mFixedPayInfo, this);
        // totalNeedAmount is the parent's field and is set only after getVouchersInfo has been
        // started.
        totalNeedAmount = mFixedPayInfo.getAmount();
		tryGetUserInfo();
    }

	@Override
	public void dismissVoucherList() {
		mVouchersList.setVisibility(View.GONE);
		mEnoughHint.setVisibility(View.GONE);
		mNotEnougnHint.setVisibility(View.VISIBLE);
	}

	@Override
	public void showVoucherList() {
		mVouchersList.setVisibility(View.VISIBLE);
		mEnoughHint.setVisibility(View.VISIBLE);
		mNotEnougnHint.setVisibility(View.GONE);
	}

	@Override
	public void initVoucherList() {
		initVoucherList(mVouchersList, mKebiBottomCountRoot, mKebiRightCountRoot);
	}

	@Override
	public void checkEnough() {		
		// 刷新支付信息
		refreshPayInfo(mFixedPayInfo);

		// With no user info this is always "not enough"; for example amount 1000, balance 600 and
		// voucher 400 give 1000 <= 1000, so the button reads complete.
		if(mUserInfo != null && totalNeedAmount <= mUserInfo.gameBalance + mFixedPayInfo.getVoucherCount()) {
			hasEnoughCash = true;
			mNeedButton.setText(GetResource.getStringResource("nmgc_kebi_complete"));
			mNeedKebiPre.setVisibility(View.GONE);
			mNeedKebiBellow.setVisibility(View.GONE);
		} else {
			hasEnoughCash = false;
			// The button shows the missing amount in yuan followed by the nmgc_kebi string, e.g.
			// "5.0" plus that text.
			mNeedButton.setText(new StringBuilder(String.valueOf(getNeed())).append(mContext.getResources().getString(GetResource.getStringResource("nmgc_kebi"))).toString());
			mNeedKebiPre.setVisibility(View.VISIBLE);
			mNeedKebiBellow.setVisibility(View.VISIBLE);
		}
	}
	
	private String getNeed() {
		// Amounts are in fen; for example total 1000, balance 300 and voucher 200 give need 500,
		// shown as "5.0". With no user info loaded yet the balance counts as 0.
		double need = totalNeedAmount - (mUserInfo == null ? 0 : mUserInfo.gameBalance) - mFixedPayInfo.getVoucherCount();
		return String.valueOf(need / 100.0);
	}
	
	private void refreshAccountInfoView() {
		mAccountName.setText(mUserInfo.username);
		// Balance is stored in fen, so 1250 is shown as "12.5".
		mAccountBalance.setText(String.valueOf(mUserInfo.gameBalance / 100.0));
	}
	
	private void tryGetUserInfo() {
		mFullLoader.showLoading();
		GameCenterSDK.getInstance().doGetUserInfo(new ApiCallback() {
			
			@Override
			public void onSuccess(String content, int code) {
				mFullLoader.dismiss();
				try {
					// If parsing fails, the catch shows the error hint and getUsrInfoTag, the
					// account view and hasEnoughCash are left unchanged.
					mUserInfo = new UserInfo(content);
					getUsrInfoTag = true;
					refreshAccountInfoView();
					refreshHint();
					checkEnough();
				} catch (Exception e) {
					mFullLoader.showErrorHint();
				}
				
			}
			
			@Override
			public void onFailure(String content, int code) {
				mFullLoader.showErrorHint();
				
			}
		}, this);
		
	}
	
	private void refreshHint() {
		String dstring;
		// The cast drops any fraction of a fen before converting to yuan.
		int icount = (int) totalNeedAmount;
		double dcount = icount / 100.0;
		if(!Util.isInt(dcount)) {
			// For 1050 fen, dcount is 10.5 and this pattern gives "10.5", keeping at most two
			// decimals.
			dstring = new DecimalFormat("####.##").format(dcount);
		} else {
			// The pattern without decimals turns 10.0 into "10".
			dstring = new DecimalFormat("####").format(dcount);
		}
		mCountTextBottom.setText(dstring);
		mCountTextRight.setText(dstring);
		mInputText.setText(String.valueOf(mFixedPayInfo.getGoodsCount()));
	}
	
	private void onComplete() {
		if(hasEnoughCash) {
			// Calls the parent's triggerOk directly, because the override below only reloads user
			// info.
			super.triggerOk(mFixedPayInfo);
		} else {
			// 金额从分转换到元
			callKebiCharge(mFixedPayInfo.getAmount() / (double)100);
		}
	}
	
	@Override
	protected void triggerFailure() {
		// Only a toast: unlike the close button, no failure is reported and the activity stays
		// open so the user can retry.
		Util.makeToast(getString(GetResource.getStringResource("nmgc_kebi_charge_failure")), this);	
	}

	@Override
	protected void triggerOk(PayInfo payInfo) {
		// Refetching user info refreshes the balance and reruns checkEnough, so the button can
		// switch to complete.
		tryGetUserInfo();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Same code as the close button, reported after the superclass has handled the back press.
		int code = 1008;
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
	}

}
