/*
 * Shows the player's balance and lets them top it up through one of three pay channels. When
 * opened to buy a product, it buys that product as soon as the balance covers the price. onCreate
 * builds the layout for the orientation, fills the face-value maps and starts getUserInfo.
 * getUserInfo fetches the supported pay types and the user info on a worker thread and passes the
 * JSON to initUserInfo through a handler. The OK button runs callCharge and then doCallCharge,
 * which create a server order and start the pay library. The cached responses let
 * onConfigurationChanged rebuild the views without new requests.
 */
package com.nearme.gamecenter.open.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.ProductInfo;
import com.nearme.gamecenter.open.core.util.JsonParser;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.PayResult;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.dialog.LoadingDialog;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.pay.AppInfo;
import com.nearme.pay.NearMePay;
import com.nearme.pay.Product;
import com.nearme.pay.RequestModel;
import com.nearme.pay.install.InstallHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeActivity extends BaseActivity {
    /**
     * Milliseconds between a successful show-type-1 payment and the success callback. The screen
     * finishes at once; the delayed runnable still runs from the pay handler's queue.
     */
    private static final long CHARGE_CALLBACK_DELAY = 500;

    /**
     * UI中标签按钮id对应的实际钱的值|以元为单位：充值卡部分
     */
    private Map<Integer, Integer> mCardMap = new HashMap<Integer, Integer>();

    /**
     * UI中标签按钮id对应的实际钱的值|以元为单位：非充值卡部分
     */
    private Map<Integer, Integer> mChargeMap = new HashMap<Integer, Integer>();

    /**
     * Container for the left (card) tab. mContentOther serves both the middle and the right tab,
     * so those two share the edit box and its OK button.
     */
    private ViewGroup mContentCard;

    private ViewGroup mNeedRoot;

    private ViewGroup mInfoRoot;

    private ViewGroup mBindRoot;

    private ViewGroup mBindRoot1;

    private ViewGroup mBindRoot2;

    private TextView mUserName;

    private TextView mBalance;

    private TextView mNeeds;

    private TextView mBindOk1, mBindOk2;

    private TextView mBindOk;

    private TextView mCardText;

    private TextView mChargeText;

    private EditText mChargeEdit;

    private TextView mCardOk;

    private TextView mChargeOk;

    private RadioGroup mIndex;

    private RadioButton mIndex1;

    private RadioButton mIndex2;

    private RadioButton mIndex3;

    private int[] mCardButtonId = {
            R.id.nmgc_card_button_1, R.id.nmgc_card_button_2, R.id.nmgc_card_button_3,
            R.id.nmgc_card_button_4, R.id.nmgc_card_button_5, R.id.nmgc_card_button_6
    };

    private TextView mCardButton1;

    private TextView mCardButton2;

    private TextView mCardButton3;

    private TextView mCardButton4;

    private TextView mCardButton5;

    private TextView mCardButton6;

    private TextView mCardButton7;

    private TextView mCardButton8;

    private TextView mChargeButton1;

    private TextView mChargeButton2;

    private TextView mChargeButton3;

    private TextView mChargeButton4;

    private TextView mChargeButton5;

    private TextView mChargeButton6;

    private ImageView mChargeTag1;

    private ImageView mChargeTag2;

    private ImageView mChargeTag3;

    /**
     * 当前选中的充值卡button
     */
    private TextView mCurrentCardButton = null;

    /** 当前选中的非充值卡button */
    private TextView mCurrentChargeButton = null;

    /**
     * Read from the "callback_url" extra. callCharge replaces null or empty with "" before
     * building the order.
     */
    private String callbackUrl = null;

    /**
     * 当前选中的索引，即：充值卡、手机话费非充值卡以及银行充值卡
     */
    private int mCurrentIndex = R.id.nmgc_button_left;

    /**
     * 充值界面展示类型：<br/>
     * 1为普通充值.<br/>
     * 2为商品的展示购买类型，即：购买商品时，展示充值，充值完成直接购买商品
     */
    private int mShowType = 1;

    private ViewGroup mContentOther;

    /** 是否处于竖屏 */
    private boolean isOritationPort = false;

    private Context mContext;

    /**
     * True unless the user info carries a "status" of "Visitor" (any case). A missing status
     * counts as bound.
     */
    private boolean hasBindPhone = false;

    /**
     * Set only when show type is 2, from the "produce_info" extra. initUserInfo and callPayment
     * read its amount and count.
     */
    private ProductInfo mProductInfo = null;

    /**
     * Raw user-info JSON from the last successful fetch, kept so a configuration change can refill
     * the views without a request.
     */
    private String mTempUserInfo = null;
    
    /**
     * Raw pay-type JSON array. It is fetched once, and fetched again only while it stays null
     * after a failed attempt.
     */
    private String mTempPayInfo = null;
    
    /**
     * Availability of the left, middle and right channels, in that order. It stays null until the
     * pay-type JSON is parsed, and is parsed only once.
     */
    private Boolean[] mPayInfo = null;

    /**
     * Extra balance fetches allowed after a show-type-2 charge. It is decremented and never reset,
     * so the budget is shared by every charge during the activity's life.
     */
    private int mGetInfoRetryTimes = 3;

    /**
     * Balance in yuan parsed from "gameBalance". It is compared with amount times count of the
     * product.
     */
    private double mCurrentBalance = 0.0;

    /** Set once callPayment has sent the purchase; its answer finishes the screen. */
    private boolean mPaymentSent = false;

    /**
     * Drops trailing zeros, so 12.50 shows as "12.5" and 12.00 as "12", with a dot in every
     * locale. The round-up in initUserInfo depends on a dot showing only for fractional values.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("####.##", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * The order of calls matters. initData must fill mCardMap before setUpViews, because
     * setUpViews simulates a click on the first card button and that click unboxes a map value.
     * Views must exist before getUserInfo's result is written into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        if (GameCenterSettings.isOritationPort) {
            isOritationPort = true;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            setContentView(R.layout.nmgc_charge);
        } else {
            isOritationPort = false;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.nmgc_charge_land);
        }

        callbackUrl = getIntent().getStringExtra("callback_url");
        // 获取界面显示方式
        mShowType = getIntent().getIntExtra("show_type", 1);
        // Only show type 2 carries a product. Any other value is treated as a plain top-up by the
        // later checks.
        if (mShowType == 2) {
            mProductInfo = (ProductInfo) getIntent().getParcelableExtra("produce_info");
        }

        // 进场动画
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        initData();

        setUpViews();
        
        // A first load never retries. Only a completed charge in show type 2 passes true.
        getUserInfo(false);
    }

    /**
     * Face values in yuan, keyed by button id: eight card amounts and six charge amounts. The
     * loading dialog is created here so that getUserInfo can show it.
     */
    private void initData() {
        mInstallHelper = new InstallHelper(this);
        mCardMap.put(R.id.nmgc_card_button_1, 10);
        mCardMap.put(R.id.nmgc_card_button_2, 20);
        mCardMap.put(R.id.nmgc_card_button_3, 30);
        mCardMap.put(R.id.nmgc_card_button_4, 50);
        mCardMap.put(R.id.nmgc_card_button_5, 100);
        mCardMap.put(R.id.nmgc_card_button_6, 200);
        mCardMap.put(R.id.nmgc_card_button_7, 300);
        mCardMap.put(R.id.nmgc_card_button_8, 500);

        mChargeMap.put(R.id.nmgc_charge_button_1, 1);
        mChargeMap.put(R.id.nmgc_charge_button_2, 2);
        mChargeMap.put(R.id.nmgc_charge_button_3, 5);
        mChargeMap.put(R.id.nmgc_charge_button_4, 10);
        mChargeMap.put(R.id.nmgc_charge_button_5, 20);
        mChargeMap.put(R.id.nmgc_charge_button_6, 50);

        mLoadingDialog = new LoadingDialog(this, getString(R.string.nmgc_charge_isgetdata));
        mLoadingDialog.setCancelable(true);
    }

    /**
     * Reloads the same layout chosen by GameCenterSettings.isOritationPort rather than by
     * newConfig. setUpViews then rebinds every field and resets the selection to the first card
     * and charge buttons, and to the left tab.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 检查方向
        if (GameCenterSettings.isOritationPort) {
            isOritationPort = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.nmgc_charge);
        } else {
            isOritationPort = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.nmgc_charge_land);
        }
        setUpViews();
        // The new radio buttons are clickable: the pay types found unavailable are turned off again.
        if (mPayInfo != null) {
            mIndex1.setClickable(mPayInfo[0]);
            mIndex2.setClickable(mPayInfo[1]);
            mIndex3.setClickable(mPayInfo[2]);
        }

        // Refills the new views from the cached response without a network call. No retry and no
        // new purchase check is asked for. With show type 2 and enough balance, callPayment sends
        // no second purchase.
        if (mTempUserInfo != null) {
            try {
                initUserInfo(mTempUserInfo, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps mCurrentIndex in step with the checked radio button, which decides the channel the OK
     * handler uses. The left tab shows the card panel; the middle and right tabs share the other
     * panel. The tag images exist only in landscape, so they are touched only there.
     */
    private CompoundButton.OnCheckedChangeListener OCCL = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // 如果选中，显示相应的充值卡面额项
                mCurrentIndex = buttonView.getId();
                if (buttonView.getId() == R.id.nmgc_button_left) {
                    mContentCard.setVisibility(View.VISIBLE);
                    mContentOther.setVisibility(View.GONE);

                    if (!isOritationPort) {
                        mChargeTag1.setVisibility(View.VISIBLE);
                        mChargeTag2.setVisibility(View.GONE);
                        mChargeTag3.setVisibility(View.GONE);
                    }

                } else if (buttonView.getId() == R.id.nmgc_button_middle) {
                    mContentCard.setVisibility(View.GONE);
                    mContentOther.setVisibility(View.VISIBLE);

                    if (!isOritationPort) {
                        mChargeTag1.setVisibility(View.GONE);
                        mChargeTag2.setVisibility(View.VISIBLE);
                        mChargeTag3.setVisibility(View.GONE);
                    }

                } else if (buttonView.getId() == R.id.nmgc_button_right) {
                    mContentCard.setVisibility(View.GONE);
                    mContentOther.setVisibility(View.VISIBLE);

                    if (!isOritationPort) {
                        mChargeTag1.setVisibility(View.GONE);
                        mChargeTag2.setVisibility(View.GONE);
                        mChargeTag3.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    };

    /**
     * Marks the tapped card button as selected and restores the previous one unless the same
     * button was tapped again. mCurrentCardButton is what the OK handler reads for the amount.
     */
    private View.OnClickListener mCardOCL = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            TextView button = (TextView) view;

            /* 更改背景 */
            button.setBackgroundResource(R.drawable.nmgc_charge_content_button_touched);

            /* 改变相应的文字 */
            changeTextForCard(view.getId());

            /* 将之前选择的恢复原样 */
            if (mCurrentCardButton != null && mCurrentCardButton.getId() != view.getId()) {
                mCurrentCardButton
                        .setBackgroundResource(R.drawable.nmgc_charge_button_selector);
            }

            /* 保存本次选中的标签 */
            mCurrentCardButton = button;
        }
    };

    /**
     * 改变选择不同的充值卡面额时，对应的文字
     * 
     * @param id
     */
    private void changeTextForCard(int id) {
        // For example, nmgc_card_button_3 maps to 30, so the format receives 30 and 3000. An id
        // missing from mCardMap would fail on unboxing.
        int count = mCardMap.get(id);
        String content = String.format(getResources().getString(R.string.nmgc_charge_card_format),
                count, count * 100);

        mCardText.setText(content);
    }

    private View.OnClickListener mChargeOCL = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            TextView button = (TextView) view;

            /* 更改背景 */
            button.setBackgroundResource(R.drawable.nmgc_charge_content_button_touched);

            /* 改变相应编辑框的值和文字 */
            changeEditTextForCharge(view.getId());

            /* 将之前选择的恢复原样 */
            if (mCurrentChargeButton != null && mCurrentChargeButton.getId() != view.getId()) {
                mCurrentChargeButton
                        .setBackgroundResource(R.drawable.nmgc_charge_button_selector);
            }

            /* 保存本次选中的标签 */
            mCurrentChargeButton = button;
        }
    };

    /**
     * 当选择不同的手机号或者银行卡充值时，更新选择的值
     * 
     * @param id
     */
    private void changeEditTextForCharge(int id) {
        // For example, nmgc_charge_button_3 maps to 5 yuan, so the edit box gets "500". The box
        // holds fen, and the watcher then updates the yuan text.
        int amount = mChargeMap.get(id);

        /* 将输入框的值设为相应的值 */
        mChargeEdit.setText(String.valueOf(amount * 100));

        /* 设置光标位于最末端 */
        mChargeEdit.setSelection(mChargeEdit.getText().length());
    }

    /**
     * 改变对应的充值文字说明
     * 
     * @param chargePrice 以分为单位
     */
    private void changeChargeText(Long chargePrice) {
        // Converts fen to yuan for the label. For example, 500 becomes 5.0 and is passed to the
        // format string.
        double yuan = chargePrice / 100.0;
        String content = String.format(getResources().getString(R.string.nmgc_charge_format),
                yuan);

        mChargeText.setText(content);
    }

    /**
     * Picks the channel from mCurrentIndex. Card amounts are whole yuan from mCardMap and use
     * channel 1. The edit box holds fen for the middle (5) and right (6) channels, which are
     * divided by 100 into yuan.
     */
    private View.OnClickListener mOKOCL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	// When installApk reports false, nothing is charged.
        	if (!mInstallHelper.installApk()) {
        		return;
        	}
            // Not null here, because setUpViews always clicks the first card button.
            if (mCurrentIndex == R.id.nmgc_button_left) {
                // 支付界面展示类型：充值卡、商品展示层&充值卡
                int pay = mCardMap.get(mCurrentCardButton.getId());
                // 对应的计费点为：1
                callCharge(pay, 1);
            } else if (mCurrentIndex == R.id.nmgc_button_middle) {
                // 支付界面展示类型：手机话费非充值卡
                double pay = 0;
                String text = mChargeEdit.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    Util.makeToast(
                            getString(R.string.nmgc_charge_empty_hint),
                            ChargeActivity.this);
                    return;
                } else {
                    // For example, "1500" becomes 15.0 yuan for callCharge.
                    pay = Integer.valueOf(text) / 100.0;
                }
                // 手机话费计费点为5
                callCharge(pay, 5);
            } else if (mCurrentIndex == R.id.nmgc_button_right) {
                // 对应计费点为6
                double pay = 0;
                String text = mChargeEdit.getText().toString();
                if (TextUtils.isEmpty(text)) {
                	Util.makeToast(
                    		getString(R.string.nmgc_charge_empty_hint),
                            ChargeActivity.this);
                    return;
                } else {
                    pay = Integer.valueOf(text) / 100.0;
                }
                callCharge(pay, 6);
            }
        }
    };

    private LoadingDialog mLoadingDialog;

    private View.OnClickListener mBindOCL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Request code 1003 is what onActivityResult matches to handle the bind outcome.
            if (v.getId() == R.id.nmgc_charge_bind_ok) {
                Intent intent = new Intent(mContext, BindActivity.class);
                startActivityForResult(intent, 1003);
            }
        }
    };

    /**
     * Only the bind request is handled. Result 1001 shows a toast and refetches the user info so
     * the bind views hide. Result 1005 closes this screen. Any other result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1003) {
            if (resultCode == 1001) {
                Util.makeToast(getString(R.string.nmgc_bind_success), mContext);

                getUserInfo(false);
            } else if (resultCode == 1005) {
                finish();
            }
        }
    }

    /**
     * 获取用户信息：绑定手机号，余额等等
     * 
     * @param needRetry 是否需要重试
     */
    private void getUserInfo(final boolean needRetry) {
        // Shows the loading dialog. Every path through processResult or initUserInfo dismisses it,
        // except the path that hands off to callPayment, which dismisses it on success.
        mLoadingDialog.show();

        // Success and failure messages both go through processResult, which reads the "result"
        // flag itself. A missing bundle, a false flag or any exception during initUserInfo ends in
        // the same "get data failed" toast.
        final Handler handler = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

            @Override
            public void onSuccess(Bundle data) {
                processResult(needRetry, data);
            }

            private void processResult(boolean needRetry, Bundle data) {
                if (data != null) {
                    boolean result = data.getBoolean("result");
                    if (result) {
                        String response = data
                                .getString("message");

                        try {
                            // Cached before parsing, so a response that fails to parse is also
                            // kept. onConfigurationChanged then tries it again and only logs the
                            // JSONException.
                            mTempUserInfo = response;
                            initUserInfo(
                                    mTempUserInfo,
                                    needRetry);
                        } catch (Exception e) {
                            mLoadingDialog.dismiss();
                            // 不知道是什么错误，弹toast提示“获取数据失败”
                            getDataErrorAndShowToast();
                            e.printStackTrace();
                        }
                    } else {
                        mLoadingDialog.dismiss();
                        getDataErrorAndShowToast();
                    }
                } else {
                    mLoadingDialog.dismiss();
                    getDataErrorAndShowToast();
                }
            }

            /**
             * 网络请求、解析出错等，也就是说是请求收到信息，但是出现了异常，也属于“获取数据失败”
             */
            @Override
            public void onFailure(Bundle data) {
                processResult(needRetry, data);
            }

        });

        // Runs on a new thread because both account calls block. The 500 ms wait comes before
        // every fetch, including each retry after a charge.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // 先等待一会再请求
                    Thread.sleep(500);
                    
                    // 获取sdk API支持的服务列表
                    if (mTempPayInfo == null) {
                    	// A failure here is only logged, so the user info is still fetched and the
                    	// pay-type check is skipped for this pass.
                    	try {
                    		mTempPayInfo = AccountAgent.getInstance().getPayType(mContext);
                    	} catch (Exception e) {
                    		e.printStackTrace();
                    	}
                    }

                    // Any exception from this call is caught below and reported with result false.
                    String userinfo = AccountAgent.getInstance().getGCUserInfo(
                            mContext, GameCenterSDK.getInstance().getAccessToken());

                    Bundle bundle = new Bundle();
                    bundle.putString("message", userinfo);
                    bundle.putBoolean("result", true);

                    Message message = handler.obtainMessage();
                    message.setData(bundle);
                    message.sendToTarget();

                } catch (Exception e) {
                    e.printStackTrace();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("result", false);

                    Message message = handler.obtainMessage();
                    message.setData(bundle);
                    message.sendToTarget();
                }
            }
        };

        startAThread(runnable);
    }

    /**
     * 处理获取到的用户信息，初始化界面信息
     * 
     * @param response 服务器返回的用户信息的字符串
     * @param needRetry 是否需要重试：true为需要重试，false为不需要重试
     * @throws JSONException
     */
    private void initUserInfo(String response, boolean needRetry) throws JSONException {
        // Needs a "BriefUser" object with "gameBalance" and "name". A missing key or a non-numeric
        // balance throws, and getUserInfo turns that into a toast.
        JSONObject jsonObject = new JSONObject(response);
        JSONObject briefUserObj = jsonObject.getJSONObject("BriefUser");

        /* 获取余额信息 */
        String balance = briefUserObj
                .getString("gameBalance");
        mUserName.setText(briefUserObj.getString("name"));

        if (briefUserObj.has("status")) {
            hasBindPhone = !briefUserObj.getString("status").equalsIgnoreCase("Visitor");
        } else {
            hasBindPhone = true;
        }

        // DecimalFormat drops trailing zeros, so a balance of 12.50 displays as "12.5".
        mCurrentBalance = Double.parseDouble(balance);

        mBalance.setText(mDecimalFormat.format(mCurrentBalance));

        mInfoRoot.setVisibility(View.VISIBLE);

        if (mShowType == 1) {
            mNeedRoot.setVisibility(View.GONE);
        } else if (mShowType == 2) {
            mNeedRoot.setVisibility(View.VISIBLE);
        }

        // 判断用户是否绑定了手机，没有则显示绑定手机号相关布局
        if (!hasBindPhone) {
            // The portrait layout has a bind block in each content panel; the landscape layout has
            // a single one.
            if (GameCenterSettings.isOritationPort) {
                mBindRoot1.setVisibility(View.VISIBLE);
                mBindRoot2.setVisibility(View.VISIBLE);
            } else {
                mBindRoot.setVisibility(View.VISIBLE);
            }
        } else {
            // 绑定了手机号，隐藏绑定手机号相关布局
            if (GameCenterSettings.isOritationPort) {
                mBindRoot1.setVisibility(View.GONE);
                mBindRoot2.setVisibility(View.GONE);
            } else {
                mBindRoot.setVisibility(View.GONE);
            }
        }

        // 判断商品花费是否足够，够的话直接调用购买
        if (mShowType == 2) {
            // When the balance covers amount times count, the purchase starts at once. The
            // mPaymentSent flag inside callPayment ensures that later refills do not buy twice.
            if (mCurrentBalance >= mProductInfo.getAmount() * mProductInfo.getCount()) {
                mNeedRoot.setVisibility(View.GONE);

                callPayment();
            } else {
                // 不够的话
                if (needRetry && mGetInfoRetryTimes > 0) {
                    // Retries only after a completed charge, while the budget lasts. For example,
                    // with 3 left a low balance triggers up to three more fetches before the
                    // shortfall is shown.
                    mGetInfoRetryTimes--;

                    getUserInfo(true);
                } else {
                    mLoadingDialog.dismiss();

                    mNeedRoot.setVisibility(View.VISIBLE);
                    // For example, amount 6, count 2 and balance 3.5 give "8.5". A shortfall under
                    // 0.005 formats as "0".
                    String need = mDecimalFormat.format(mProductInfo.getAmount()
                            * mProductInfo.getCount() - mCurrentBalance);
                    mNeeds.setText(need);

                    // 默认输入框填充所需要的数量
                    Double needValue = Double.valueOf(need);
                    if (needValue >= 0) {
                        // A dot means a fractional shortfall, so the integer part is rounded up.
                        // "8.5" puts "9" in the box and "12" puts "12". A "0" is then cleared by
                        // mChargeEditWatcher.
                        if (need.contains(".")) {
                            mChargeEdit.setText("");
                            mChargeEdit.append((needValue.intValue() + 1) + "");
                        } else {
                            mChargeEdit.setText("");
                            mChargeEdit.append(needValue.intValue() + "");
                        }
                    }
                }
            }
        } else {
            mLoadingDialog.dismiss();
        }
        
        // 判断支付类型是否异常
		if (mTempPayInfo != null && mPayInfo == null) {
			try {
				// Expects an array of objects, each with a string "code". Codes 1, 5 and 6 mark
				// the left, middle and right channels; any other code is ignored.
				JSONArray array = new JSONArray(mTempPayInfo);
				// Assigned before the loop, so a parse failure partway through still leaves the
				// array non-null. The check is then never repeated.
				mPayInfo = new Boolean[] {
						false, false, false
				};
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					int code = Integer.parseInt(object.getString("code"));
					switch (code) {
						case 1:
							mPayInfo[0] = true;
							break;
						case 5:
							mPayInfo[1] = true;
							break;
						case 6:
							mPayInfo[2] = true;
							break;
						default:
							break;
					}
				}
				for (int i = 0; i < mPayInfo.length; i++) {
					RadioButton[] buttons = new RadioButton[] { mIndex1,
							mIndex2, mIndex3 };
					// Each unlisted channel becomes unclickable, and its name from nmgc_pay_list
					// at the same index is toasted.
					if (!mPayInfo[i]) {
						buttons[i].setClickable(false);
						Util.makeToast(
								getResources().getStringArray(R.array.nmgc_pay_list)[i]+ getString(R.string.nmgc_charge_paytype_yichang), mContext);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * 当用户的余额够支付时，直接调用支付
     */
    private void callPayment() {
        // The first call sets the flag, so any repeat call returns without sending a second
        // purchase.
        if (mPaymentSent) {
            return;
        }
        mPaymentSent = true;
        // 回调给支付调用方
        final ApiCallback callback = GameCenterSDK.getInstance().getmCurrentChargeCallback();
        // Each outcome ends the activity. Any result string other than the four named ones is
        // reported like "fail", with code 1004.
        final Handler handler = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {

            @Override
            public void onSuccess(Bundle data) {
                String result = data.getString("result");

                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }

                if (result.equalsIgnoreCase("ok")) {
                    int code = 1001;
                    callback.onSuccess(Util.getStringByCode(code), code);
                } else if (result.equalsIgnoreCase("fail")) {
                    int code = 1004;
                    callback.onFailure(Util.getStringByCode(code), code);
                } else if (result.equalsIgnoreCase("USER_BALANCE_NOT_ENOUGH")) {
                    int code = 3001;
                    callback.onFailure(Util.getStringByCode(code), code);
                } else if (result.equalsIgnoreCase("TYPE_ERROR")) {
                    int code = 1006;
                    callback.onFailure(Util.getStringByCode(code), code);
                } else {
                    int code = 1004;
                    callback.onFailure(Util.getStringByCode(code), code);
                }

                // finish掉
                finish();
            }

            @Override
            public void onFailure(Bundle data) {
                // 发送failure回调给调用方
                MessageUtil.sendFailCodeToCallback(callback, 1003);

                // finish掉
                finish();
            }

        });

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // Sends the whole ProductInfo with the current access token. Only a
                    // NearMeException is turned into the failure message.
                    String result = AccountAgent.getInstance().requestPayment(mContext,
                            GameCenterSDK.getInstance().getAccessToken(), mProductInfo);

                    Bundle data = new Bundle();
                    data.putString("result", result);

                    MessageUtil.sendOkToHandler(handler, data);
                } catch (NearMeException e) {
                    e.printStackTrace();

                    // 失败则发送失败消息
                    MessageUtil.sendFailToHandler(handler);
                }
            }
        };

        runARunnable(runnable);
    }

    /**
     * Both helpers just start a plain thread. Nothing keeps the thread, so it cannot be cancelled
     * or joined.
     */
    private void runARunnable(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void startAThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * 获取数据失败
     */
    private void getDataErrorAndShowToast() {
        Util.makeToast(this.getString(R.string.nmgc_charge_getdata_error), this);
    }

    /**
     * Every lookup uses the content view set just before, so this must run after each
     * setContentView. Otherwise the fields would point at views from the previous layout.
     */
    private void setUpViews() {
    	
    	mContentCard = (ViewGroup) findViewById(R.id.nmgc_content_card);
        mContentOther = (ViewGroup) findViewById(R.id.nmgc_content_other);

        mNeedRoot = (ViewGroup) findViewById(R.id.nmgc_charge_need_root);
        mInfoRoot = (ViewGroup) findViewById(R.id.nmgc_charge_inforoot);

        mUserName = (TextView) findViewById(R.id.nmgc_charge_username);
        mBalance = (TextView) findViewById(R.id.nmgc_charge_balance);

        mNeeds = (TextView) findViewById(R.id.nmgc_charge_needs);

        // In portrait the bind views share one id in both panels, so each is looked up inside its
        // own container.
        if (GameCenterSettings.isOritationPort) {
            mBindRoot1 = (ViewGroup) mContentCard.findViewById(R.id.nmgc_charge_bind_root);
            mBindRoot2 = (ViewGroup) mContentOther.findViewById(R.id.nmgc_charge_bind_root);

            mBindOk1 = (TextView) mContentCard.findViewById(R.id.nmgc_charge_bind_ok);
            mBindOk2 = (TextView) mContentOther.findViewById(R.id.nmgc_charge_bind_ok);
            mBindOk1.setOnClickListener(mBindOCL);
            mBindOk2.setOnClickListener(mBindOCL);

        } else {
            mBindRoot = (ViewGroup) findViewById(R.id.nmgc_charge_bind_root);

            mBindOk = (TextView) findViewById(R.id.nmgc_charge_bind_ok);
            mBindOk.setOnClickListener(mBindOCL);

        }

        mCardText = (TextView) findViewById(R.id.nmgc_card_text);
        mChargeText = (TextView) findViewById(R.id.nmgc_charge_text);

        mChargeEdit = (EditText) findViewById(R.id.nmgc_charge_edit);
        // The watcher is attached before the default click below, so the simulated click already
        // updates the charge text.
        mChargeEdit.addTextChangedListener(mChargeEditWatcher);
        mCardOk = (TextView) findViewById(R.id.nmgc_card_ok);
        mChargeOk = (TextView) findViewById(R.id.nmgc_charge_ok);
        mCardOk.setOnClickListener(mOKOCL);
        mChargeOk.setOnClickListener(mOKOCL);

        mIndex = (RadioGroup) findViewById(R.id.nmgc_button_all);
        mIndex1 = (RadioButton) findViewById(R.id.nmgc_button_left);
        mIndex2 = (RadioButton) findViewById(R.id.nmgc_button_middle);
        mIndex3 = (RadioButton) findViewById(R.id.nmgc_button_right);

        mIndex1.setOnCheckedChangeListener(OCCL);
        mIndex2.setOnCheckedChangeListener(OCCL);
        mIndex3.setOnCheckedChangeListener(OCCL);

        mCardButton1 = (TextView) findViewById(R.id.nmgc_card_button_1);
        mCardButton2 = (TextView) findViewById(R.id.nmgc_card_button_2);
        mCardButton3 = (TextView) findViewById(R.id.nmgc_card_button_3);
        mCardButton4 = (TextView) findViewById(R.id.nmgc_card_button_4);
        mCardButton5 = (TextView) findViewById(R.id.nmgc_card_button_5);
        mCardButton6 = (TextView) findViewById(R.id.nmgc_card_button_6);
        mCardButton7 = (TextView) findViewById(R.id.nmgc_card_button_7);
        mCardButton8 = (TextView) findViewById(R.id.nmgc_card_button_8);

        mCardButton1.setOnClickListener(mCardOCL);
        mCardButton2.setOnClickListener(mCardOCL);
        mCardButton3.setOnClickListener(mCardOCL);
        mCardButton4.setOnClickListener(mCardOCL);
        mCardButton5.setOnClickListener(mCardOCL);
        mCardButton6.setOnClickListener(mCardOCL);
        mCardButton7.setOnClickListener(mCardOCL);
        mCardButton8.setOnClickListener(mCardOCL);

        mChargeButton1 = (TextView) findViewById(R.id.nmgc_charge_button_1);
        mChargeButton2 = (TextView) findViewById(R.id.nmgc_charge_button_2);
        mChargeButton3 = (TextView) findViewById(R.id.nmgc_charge_button_3);
        mChargeButton4 = (TextView) findViewById(R.id.nmgc_charge_button_4);
        mChargeButton5 = (TextView) findViewById(R.id.nmgc_charge_button_5);
        mChargeButton6 = (TextView) findViewById(R.id.nmgc_charge_button_6);

        mChargeButton1.setOnClickListener(mChargeOCL);
        mChargeButton2.setOnClickListener(mChargeOCL);
        mChargeButton3.setOnClickListener(mChargeOCL);
        mChargeButton4.setOnClickListener(mChargeOCL);
        mChargeButton5.setOnClickListener(mChargeOCL);
        mChargeButton6.setOnClickListener(mChargeOCL);

        // 默认选择第一项
        mCardOCL.onClick(mCardButton1);
        // Selects defaults: the card text shows 10 yuan, and the edit box gets "100", which is 1
        // yuan.
        mChargeOCL.onClick(mChargeButton1);
        mCurrentIndex = R.id.nmgc_button_left;

        // Tag images are looked up only in landscape; in portrait these fields are not set here.
        if (!isOritationPort) {
            mChargeTag1 = (ImageView) findViewById(R.id.nmgc_charge_land_tag1);
            mChargeTag2 = (ImageView) findViewById(R.id.nmgc_charge_land_tag2);
            mChargeTag3 = (ImageView) findViewById(R.id.nmgc_charge_land_tag3);
        }
    }

    private InstallHelper mInstallHelper;

    /**
     * 调用充值：根据充值方式，必要参数请求服务端获取加密串，然后调用插件充值<br/>
     * 
     * @param price 充值的金额：以元为单位
     * @param type 充值的类型：手机话费充值还是银行卡充值
     */
    private void callCharge(double price, int type) {
        // Builds a one-unit order with a random number from 1 to 10000 as its third argument. The
        // description begins with the amount times 100 as an integer, so 15.0 gives a prefix of
        // "1500".
        ProductInfo productInfo = new ProductInfo(
                price,
                !TextUtils.isEmpty(callbackUrl) ? callbackUrl : "",
                String.valueOf(new Random().nextInt(10000) + 1),
                "\u6e38\u620f\u4e2d\u5fc3\u865a\u62df\u8d27\u5e01",
                (int) (price * 100) + "\u5143\u5b9d",
                type, 1);

        // This dialog is local and separate from mLoadingDialog. Only doCallCharge dismisses it.
        LoadingDialog loadingDialog = new LoadingDialog(this, R.style.nmgc_common_dialog,
                getString(R.string.nmgc_charge_create_order));
        loadingDialog.show();

        doCallCharge(productInfo, loadingDialog);
    }

    /**
     * Asks the SDK to create the order, then passes the order id and signature from the reply to
     * the pay library. Payment results are handled on the Handler given to pay.
     */
    private void doCallCharge(final ProductInfo productInfo, final LoadingDialog loadingDialog) {
        GameCenterSDK.getInstance().createOrder(new ApiCallback() {

            @Override
            public void onSuccess(String message, int desc) {
                // 获取到服务器生成的订单信息
                try {
                    loadingDialog.dismiss();

                    // The reply must contain "callBackUrl", "order" and "sign". A missing key
                    // lands in the outer catch and shows the charge-failed toast.
                    JSONObject baseJson = new JSONObject(message);
                    // 通知地址：即商户服务器的充值接口
                    String notifyUrl = baseJson.getString("callBackUrl");
                    // 订单号
                    String orderId = baseJson.getString("order");
                    // 商户平台对订单号的签名串
                    String sign = baseJson.getString("sign");

                    // 商户服务器接收notify的url
                    AppInfo.NOTIFY_URL = notifyUrl;
                    // These are static fields, so the notify URL and partner id are set for the
                    // whole process, not just this request.
                    AppInfo.PARTNER_ID = com.nearme.gamecenter.open.core.model.Configuration.PAY_CODE;

                    // The amount is sent as String.valueOf of a double, so 15 yuan becomes "15.0".
                    Product pruduct = new Product(
                            /* 支付的 订单号 */orderId,
                            /* 产品名称 */productInfo.getProductName(),
                            /* 产品描述信息 */productInfo.getProductDesc(),
                            /* 产品金额：以元为单位 */String.valueOf(productInfo.getAmount()));

                    // 当前上下文、支付产品
                    RequestModel requestModel = new RequestModel(ChargeActivity.this, pruduct);
                    // 设置支付渠道
                    requestModel.setPayChannel(String.valueOf(productInfo.getType()));
                    // 设置签名字符串
                    requestModel.setSign(sign);

                    // The pay channel is the type passed to callCharge (1, 5 or 6) sent as text.
                    NearMePay nearMePay = new NearMePay(ChargeActivity.this);

                    nearMePay.pay(requestModel, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            String resultStr = (String) msg.obj;
                            // In show type 1 the callback is posted with a delay, and the screen
                            // finishes and toasts at once. In show type 2 the balance is fetched
                            // again with retries, so initUserInfo can complete the purchase once
                            // the top-up shows.
                            if (Util.isPayOK(resultStr)) {
                                // 成功的话，根据逻辑发送回调
                                if (mShowType == 1) {
                                    // 延迟回调
                                    postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            int code = 1001;
                                            if (GameCenterSDK.getInstance()
                                                    .getmCurrentChargeCallback() != null) {
                                                GameCenterSDK.getInstance()
                                                        .getmCurrentChargeCallback()
                                                        .onSuccess(
                                                                Util.getStringByCode(code), code);
                                            } else {
                                                // With no registered callback the success is only
                                                // logged, as a created exception.
                                                Exception e = new NearMeException(
                                                        "getmCurrentChargeCallback null");
                                                e.printStackTrace();
                                            }

                                        }
                                    }, CHARGE_CALLBACK_DELAY);

                                    // 直接finish
                                    finish();

                                    // 弹出toast
                                    Util.makeToast(
                                            ChargeActivity.this.getString(R.string.nmgc_charge_success),
                                            ChargeActivity.this);
                                } else {
                                    // 重新走一次购买流程
                                    getUserInfo(true);
                                }

                            } else {
                            	// A result that is not OK is parsed for its code. A null parse or
                            	// any exception gives the generic failure toast, and the screen
                            	// stays open for another try.
                            	try {
                            		PayResult payResult = JsonParser.getPayResult(resultStr);
                                    if (payResult == null) {
                                    	Util.makeToast(
                                        		ChargeActivity.this.getString(R.string.nmgc_charge_fail),
                                                ChargeActivity.this);
                                        return;
                                    }
                                    // Only "8008" gets its own message; every other code shares
                                    // the failure toast.
                                    if (payResult.pay_result.equalsIgnoreCase("8008")) {
                                    	Util.makeToast(
                                    			ChargeActivity.this.getString(R.string.nmgc_charge_yichang),
                                                ChargeActivity.this);
                                    } else {
                                    	Util.makeToast(
                                        		ChargeActivity.this.getString(R.string.nmgc_charge_fail),
                                                ChargeActivity.this);
                                    }
                            	} catch (Exception e) {
                            		Util.makeToast(
                                    		ChargeActivity.this.getString(R.string.nmgc_charge_fail),
                                            ChargeActivity.this);
                            		e.printStackTrace();
                            	}
                            }
                        }
                    });

                } catch (Exception e) {
                    // Reached if the order reply cannot be parsed or the pay setup throws. The
                    // order dialog is already dismissed at this point.
                    e.printStackTrace();
                    Util.makeToast(
                            ChargeActivity.this.getString(R.string.nmgc_charge_fail),
                            ChargeActivity.this);
                }
            }

            // The screen stays open so the user can try again.
            @Override
            public void onFailure(String message, int desc) {
                // 创建订单失败
                loadingDialog.dismiss();
                Util.makeToast(
                        ChargeActivity.this.getString(R.string.nmgc_charge_create_order_failure),
                        ChargeActivity.this);
            }
        }, productInfo);
    }

    /**
     * Keeps the yuan label in step with the fen typed in the box.
     */
    private TextWatcher mChargeEditWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A lone "0" is cleared. Clearing the Editable runs this watcher again with empty
            // text, which sets the label to 0.
            if (s.length() == 1 && s.toString().equalsIgnoreCase("0")) {
                s.clear();
            }

            // Parses the whole text as fen. For example, "250" shows 2.5 yuan.
            if (s.length() > 0) {
                changeChargeText(Long.valueOf(s.toString()));
            } else {
                changeChargeText(0L);
            }
        }
    };

    /**
     * In show type 2 the caller is told with code 1008 before the screen closes. In show type 1
     * nothing is reported.
     */
    @Override
    public void onBackPressed() {
        if (mShowType == 2) {
            int code = 1008;
            GameCenterSDK.getInstance().getmCurrentChargeCallback()
                    .onFailure(Util.getStringByCode(code), code);
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
