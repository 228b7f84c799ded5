/*
 * Shows a payment dialog where the player types an item count, converts it through the pay info's
 * rate into an amount in hundredths, and compares that with the account balance plus vouchers to
 * decide between paying and recharging. onCreate builds the views, then initData reads the
 * inherited mPayInfo as a RatePayInfo, seeds the input, computes totalNeedAmount, loads vouchers
 * and starts an asynchronous user-info fetch. The text watcher is attached only when that fetch
 * succeeds, so edits made earlier recompute nothing. refreshOkButton sets hasEnoughCash, and onOk
 * reads it to pick a path; closing or going back reports code 1008 to the API manager.
 */
package com.nearme.gamecenter.open.core;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.api.RatePayInfo;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.model.UserInfo;

import java.text.DecimalFormat;

/**
 * 
 * 可赔率支付界面
 * <p>
 * <p>
 * 可赔率支付界面，通过调用KebiRatePayActivity并提供数据显示和界面监听功能
 */
public class KebiRatePayActivity extends KebiNormalPayActivity {

	/**
	 * 是否有足够文礼币
	 */
	public static final String TAG_KEBI_IS_ENOUGH = "TAG_KEBI_IS_ENOUGH";

	/**
	 * 加载错误提示框
	 */
	private FullLoader mFullLoader;

	/**
	 * 充值界面右上角关闭按钮
	 */
	private TextView mCloseButton;

	/**
	 * 显示上方的文礼币总额度
	 */
	private TextView mCountTextRight;
	/**
	 * 显示下方的文礼币总额度
	 */
	private TextView mCountTextBottom;
	/**
	 * 确定充值按钮
	 */
	private LinearLayout mOKButton;

	/**
	 * 显示下方的文礼币总额度项目
	 */
	private LinearLayout mKebiBottomCountRoot;
	/**
	 * 显示上方的文礼币总额度项目
	 */
	private LinearLayout mKebiRightCountRoot;

	/**
	 * 用户信息
	 */
	private UserInfo mUserInfo;

	/**
	 * 账户名称
	 */
	private TextView mAccountName;
	/**
	 * 账户余额
	 */
	private TextView mAccountBalance;
	/**
	 * 商品名称
	 */
	private TextView mProductName;
	/**
	 * 有礼卷提示
	 */
	private TextView mEnoughHint;
	/**
	 * 无礼卷提示
	 */
	private TextView mNotEnougnHint;
	/**
	 * 充值界面中间文礼币数量输入框
	 */
	private EditText mInputLine;
	/**
	 * 展示礼券列表
	 */
	private ListView mVouchersList;
	/**
	 * 下方的按钮项目
	 */
	private TextView mNeedButton;

	private TextView mNeedKebiPre;

	private TextView mNeedKebiBellow;

	/**
	 * Read by onOk to choose between paying directly and recharging; refreshOkButton rewrites it
	 * on every recalculation.
	 */
	private volatile boolean hasEnoughCash = true;
	
	/**
	 * Set only when the inherited mPayInfo is a RatePayInfo; later computations dereference it, so
	 * initData finishes the activity when it stays null.
	 */
	private RatePayInfo mRatePayInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews so its findViewById lookups resolve, and
		// initViews must run before initData because initData writes into those views.
		setContentView(GetResource.getLayoutResource("nmgc_kebi_rate_payment_dialog"));
		initViews();
		initData();
	}

	private void initData() {
		// 读取传递过来的参数
		if (mPayInfo != null && mPayInfo instanceof RatePayInfo) {
			mRatePayInfo = (RatePayInfo) mPayInfo;
		}

		if (mRatePayInfo == null) {
			Util.makeToast(mContext.getResources().getString(GetResource.getStringResource("invalid_param")), this);
			finish();
			return;
		}

		// The default count is written into the field and then read back and parsed, so the input
		// and the computed amounts start from the same value.
		mInputLine.setText(mRatePayInfo.getDefaultShowCount() + "");

		if (mRatePayInfo.getProductName() != null) {
			mProductName.setText(mRatePayInfo.getProductName());
		}

		String sc = mInputLine.getText().toString();
		double icount = Double.parseDouble(sc);

		double oldNeedRMB = icount / mRatePayInfo.getRate();

		DecimalFormat df = new DecimalFormat("0.00");

		mCountTextRight.setText(df.format(oldNeedRMB));

		mCountTextBottom.setText(df.format(oldNeedRMB));
		
		// Rounding goes through the formatted string so the stored total matches the displayed
		// one: a count of 10 at rate 3 gives 3.333…, shown as "3.33", and totalNeedAmount becomes
		// 333.
		totalNeedAmount = Math.round(Double.parseDouble(df.format(oldNeedRMB)) * 100);

		getVouchersInfo(mRatePayInfo, this);
		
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

	/**
	 * Needs mUserInfo to be non-null; it is called only after onSuccess has parsed the response.
	 */
	private void refreshAccountInfoView() {
		mAccountName.setText(mUserInfo.username);
		mAccountBalance.setText((mUserInfo.gameBalance / 100) + "");
	}

	/**
	 * 获取用户信息
	 */
	private void tryGetUserInfo() {
		// The loader stays up until the callback answers; a response that fails to parse is
		// handled like a request failure and shows the error hint.
		mFullLoader.showLoading();
		GameCenterSDK.getInstance().doGetUserInfo(new ApiCallback() {

			@Override
			public void onSuccess(String content, int code) {
				mFullLoader.dismiss();
				try {
					mUserInfo = new UserInfo(content);
					getUsrInfoTag = true;
					// Removing before adding keeps the watcher from being registered twice when
					// this fetch runs again, as after a retry or a successful recharge.
					mInputLine.removeTextChangedListener(mInputLineWatcher);
					mInputLine.addTextChangedListener(mInputLineWatcher);
					refreshAccountInfoView();
					refreshOkButton();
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

	/**
	 * 初始化按钮
	 */
	private void initViews() {

		mFullLoader = new FullLoader((ViewGroup) findViewById(GetResource.getIdResource("inc_loading_full_root")));

		mFullLoader.setErrorHintOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retrying reruns all of initData, which resets the input to the default count and
				// refetches vouchers and user info.
				initData();
			}
		});

		mCloseButton = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_title_close_button"));
		mAccountName = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_account_name"));
		mAccountBalance = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_balance"));
		mInputLine = (EditText) findViewById(GetResource.getIdResource("nmgc_kebi_input"));
		mProductName = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_product_name"));
		mNotEnougnHint = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_no_vouchers_hint"));
		mEnoughHint = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_show_vouchers_hint"));
		mNeedButton = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_ok_button"));
		mNeedKebiPre = (TextView) findViewById(GetResource.getIdResource("nmgc_need_kebi_pre"));
		mNeedKebiBellow = (TextView) findViewById(GetResource.getIdResource("nmgc_need_kebi_bellow"));
		mCountTextRight = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_count_right"));
		mCountTextBottom = (TextView) findViewById(GetResource.getIdResource("nmgc_kebi_count_bottom"));
		mVouchersList = (ListView) findViewById(GetResource.getIdResource("nmgc_kebi_vouchers_list"));

		mKebiBottomCountRoot = (LinearLayout) findViewById(GetResource.getIdResource("kebi_count_bottom_root"));
		mKebiRightCountRoot = (LinearLayout) findViewById(GetResource.getIdResource("kebi_count_right_root"));

		mOKButton = (LinearLayout) findViewById(GetResource.getIdResource("nmgc_ok_btn_root"));
		mOKButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOk();
			}
		});

		mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing reports the same code as onBackPressed before finishing.
				int code = 1008;
				mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
				finish();
			}
		});

	}

	/**
	 * Only afterTextChanged does any work: it recomputes the amounts and, when vouchers exist,
	 * passes the new totalNeedAmount to showGray.
	 */
	private TextWatcher mInputLineWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			refreshHint();
			if (vouchersNum > 0) {
				showGray(totalNeedAmount);
			}
		}
	};

	/**
	 * 根据输入框中的文字动态显示当前需要的金钱
	 */
	private void refreshHint() {

		String sc = mInputLine.getText().toString();

		try {
			// Empty input shows zeros and returns without touching totalNeedAmount or calling
			// refreshOkButton, so hasEnoughCash keeps its last value.
			if (sc.equals("")) {
				mCountTextRight.setText("0");
				mCountTextBottom.setText("0");
				mNeedButton.setText("0" + mContext.getResources().getString(GetResource.getStringResource("nmgc_kebi")));
				return;
			} else {
				double icount = Double.parseDouble(sc);
				double oldNeedRMB = icount / mRatePayInfo.getRate();
				DecimalFormat df = new DecimalFormat("0.00");
				mCountTextRight.setText(df.format(oldNeedRMB));
				mCountTextBottom.setText(df.format(oldNeedRMB));
				
				totalNeedAmount = Math.round(Double.parseDouble(df.format(oldNeedRMB))*100);
				
				refreshOkButton();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 刷新并返回需要支付的金额
	 */
	private double refreshOkButton() {

		

		refreshPayInfo(mRatePayInfo);

		// Balance plus voucher count is compared with totalNeedAmount, all in hundredths. The
		// result sets hasEnoughCash, which onOk uses to choose between paying and recharging; with
		// no user info loaded yet it is not enough.
		if (mUserInfo == null || mUserInfo.gameBalance + mRatePayInfo.getVoucherCount() < totalNeedAmount) {// 文礼币不足
			hasEnoughCash = false;
			mNeedButton.setText(getFormatDouble2Str(getNeed()) + mContext.getResources().getString(GetResource.getStringResource("nmgc_kebi")));
			mNeedKebiPre.setVisibility(View.VISIBLE);
			mNeedKebiBellow.setVisibility(View.VISIBLE);
		} else {// 文华币充足
			hasEnoughCash = true;
			mNeedButton.setText(GetResource.getStringResource("nmgc_kebi_complete"));
			mNeedKebiPre.setVisibility(View.GONE);
			mNeedKebiBellow.setVisibility(View.GONE);
		}
		
		return mRatePayInfo.getAmount();
	}

	/**
	 * The shortfall in hundredths is turned into whole units, with missing user info counted as a
	 * zero balance: a total of 333, a balance of 200 and 50 in vouchers give 83, returned as 0.83.
	 */
	private double getNeed() {
		double need = totalNeedAmount - (mUserInfo == null ? 0 : mUserInfo.gameBalance) - mRatePayInfo.getVoucherCount();
		return (need) / 100;
	}

	/**
	 * Formats with up to two fraction digits, or with none when isInt reports a whole number.
	 */
	private String getFormatDouble2Str(double amount) {
		String text = null;
		if (!isInt(amount)) {
			DecimalFormat df = new DecimalFormat("####.##");
			text = df.format(amount);
		} else {
			DecimalFormat df = new DecimalFormat("####");
			text = df.format(amount);
		}
		return text;
	}

	private boolean isInt(double d) {
		try {
			Integer.parseInt(String.valueOf(d));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 点击了确定按钮
	 */
	private void onOk() {

		double count = 0;

		try {
			count = Double.parseDouble(mInputLine.getText().toString());
		} catch (Exception e) {

		}

		// The count is truncated to an int, so empty or unparseable input (left at 0) and values
		// below 1, such as 0.5, all show the prompt to enter a count.
		if (((int) count) == 0) {
			Util.makeToast(mContext.getResources().getString(GetResource.getStringResource("input_goods_count")), this);
		} else {
			// 货币足够则直接支付，否则先走充值流程
			if (hasEnoughCash) {
				// Calls the parent's triggerOk directly, because this class overrides triggerOk to
				// only refresh the user info.
				super.triggerOk(mRatePayInfo);
			} else {
				callKebiCharge(mRatePayInfo.getAmount() / 100.0);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the dialog; the failure is then reported with the same code
		// the close button uses.
		super.onBackPressed();
		int code = 1008;
		mApiManager.triggerFailure(mApiId, Util.getStringByCode(code), code);
	}

	@Override
	protected void triggerFailure() {
		Util.makeToast(getString(GetResource.getStringResource("nmgc_kebi_charge_failure")), this);
	}

	@Override
	protected void triggerOk(PayInfo payInfo) {
		tryGetUserInfo();
	}

	@Override
	public void checkEnough() {
		refreshOkButton();
	}

}
