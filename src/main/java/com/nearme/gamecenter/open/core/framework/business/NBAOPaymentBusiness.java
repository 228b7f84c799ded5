/*
 * Pays for a product from the user's game balance, and if the balance is short, creates an order
 * and opens the NearMePay payment screen instead. onBeforeRun stores the bind flag, checks common
 * preconditions and the product, and shows a loading view. onRun reads the balance and either
 * requests payment or returns the "balance not enough" string, and onHandleResult matches that
 * same string to start createOrder. createOrder fetches an order on the executor and hands it
 * through a handler to callCharge, which launches the payment screen. Any reply from that screen
 * triggers checkAgain, which rereads the balance and retries the payment. productInfo is shared by
 * every step and must be set before running.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.ProductInfo;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.model.Configuration;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.wappay.AppInfo;
import com.nearme.wappay.NearMePay;
import com.nearme.wappay.PayExtraInfo;
import com.nearme.wappay.Product;
import com.nearme.wappay.RequestModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付业务对象类
 *
 */
public class NBAOPaymentBusiness extends PaymentBusiness {
	
	/**
	 * Passed as the text "0" for the first PayExtraInfo argument in callCharge.
	 */
	private static final int CURRENT_PAY_TYPE = 0; // currentType
	
	public ProductInfo getProductInfo() {
		return productInfo;
	}

	public NBAOPaymentBusiness setProductInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
		return this;
	}

	/**
	 * Read without null checks by onRun, createOrder, callCharge and checkAgain; onBeforeRun is
	 * the only place that rejects null, with code 1006.
	 */
	private ProductInfo productInfo;
	

	public NBAOPaymentBusiness(ApiCallback callback,ApiManager mApiManager) {
		super(callback,mApiManager);
	}

	
	
	@Override
	protected boolean onBeforeRun() {
		//先保持支付标记；
		savaPayActionTag();
		if (onCommonBefore()) {
			if(this.getProductInfo() == null){
				this.onFailure("product can not be null", 1006);
				return false;
			}
			showIsHanding();
			return true;
		} 
		return false;
	}
	
	
	private void savaPayActionTag(){
		// Nothing is written when no preferences are available; commit writes synchronously.
		SharedPreferences sp = this.getGCContext().getSharedPreferences();
		if(sp!=null){
		    SharedPreferences.Editor editor = sp.edit();
		    editor.putBoolean(GCContext.PRE_TAG_NEED_SHOW_BIND, true);
		    editor.commit();
		}
	}

    
	@Override
	protected Bundle onRun() {
		// 查询用户余额，如果不够则走支付流程；
		try {
			
			String balance = AccountAgent.getInstance().
					getUserBalance(this.getContext(),
					this.getAccessToken());
			
			double userBalance = 0.0d;
			// A reply that is not valid JSON, or has no gameBalance, leaves userBalance at 0, so
			// any positive amount takes the shortfall path.
			try {
				JSONObject jsonObject = new JSONObject(balance);
				userBalance = Double.parseDouble((String)jsonObject.getString("gameBalance"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String result = "";
			
			double amount = 0d;
			// Type 1 charges the unit amount times the count, so amount 5 and count 3 make 15; any
			// other type charges the amount once.
			if(productInfo.getType() == 1){
				amount = productInfo.getAmount() * productInfo.getCount();
			} else {
				amount = productInfo.getAmount();
			}
			
			if(userBalance < amount){
				// The localized message doubles as a marker: onHandleResult compares the reply
				// with this same string to decide to create an order.
				result = this.getContext().getString(R.string.nmgc_user_balance_not_enough);
			} else {
				result = AccountAgent.getInstance().
						requestPayment(this.getContext(),this.getAccessToken(),
						Util.convertProductInfo(productInfo));
			}
			Bundle b = this.getOKBundle();
			b.putString("data", result);
			return b;
		} catch (NearMeException e) {
			e.printStackTrace();
			// The bundle carries a code derived from the exception, which onHandleResult reads
			// back as RESULT_ERROR_CODE.
			return this.getFailureBundle(Util.changeCauseToCode(e));
		}
	}

	@Override
	protected void onHandleResult(Bundle b) {
		
		// Replies are matched case-insensitively: "ok" gives 1001, "fail" gives 1004, the
		// shortfall message starts an order, "TYPE_ERROR" gives 1006, and anything else gives
		// 1004.
		if(isBundleOk(b)){
			String content = b.getString("data");
			if (content.equalsIgnoreCase("ok")) {
				int code = 1001;
				onSuccess(Util.getStringByCode(code), code);
			} else if (content.equalsIgnoreCase("fail")) {
				int code = 1004;
				onFailure(Util.getStringByCode(code), code);
			} else if(content.equalsIgnoreCase(
					getContext().getString(R.string.nmgc_user_balance_not_enough))){
				//创建订单，调用游戏中心支付库支付。
				createOrder();
			} else if (content.equalsIgnoreCase("TYPE_ERROR")) {
				int code = 1006;
				onFailure(Util.getStringByCode(code), code);
			} else{
				int code = 1004;
				onFailure(Util.getStringByCode(code), code);
			}
		} else {
			int code = b.getInt(RESULT_ERROR_CODE);
			onFailure(Util.getStringByCode(code), code);
		}
		
	}
	
	@Override
	public void onFailure(String content, int code) {
		// The loading view is dismissed before the base class reports, so every success and
		// failure path hides it.
		this.mViewManager.dismissCommonLoading();
		super.onFailure(content, code);
	}
	
	@Override
	public void onSuccess(String content, int code) {
		this.mViewManager.dismissCommonLoading();
		super.onSuccess(content, code);
	}
	
	private void createOrder(){
		// An order reply whose "order" field is "fail", or that is null or not valid JSON, is
		// reported as 4001; any other reply goes on to callCharge.
		Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
			
			@Override
			public void onSuccess(Bundle data) {
				String content = data.getString("data");
				if(content!=null){
					try {
						JSONObject jsonObject = new JSONObject(content);
						if (!jsonObject.getString("order").equalsIgnoreCase("fail")) {
							callCharge(content);
						}else{
							onFailure(data);
						}
					} catch (Exception e) {
						e.printStackTrace();
						onFailure(data);
					}
				}else{
					onFailure(data);
				}
			}
			
			@Override
			public void onFailure(Bundle data) {
				int code = 4001;
				NBAOPaymentBusiness.this.onFailure(Util.getStringByCode(code), code);
			}
		});
		
		
		// Runs on the shared executor and builds a fresh AccessToken from the account manager's
		// request token string; "1" is the order type argument, where the RMB flow passes "2".
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					String orderContent = AccountAgent.getInstance().
							requestCreateOrder(NBAOPaymentBusiness.this.getGCContext()
									.getAndroidContext(),
							new AccessToken(NBAOPaymentBusiness.this.mAccountManager.
									getRequestTokenString()),
					        Util.convertProductInfo(productInfo),
					        "1",GCInternal.getInstance().getmPackageName());
					Bundle b = new Bundle();
					b.putString("data", orderContent);
					// The order JSON is posted back through h, so callCharge runs in the handler's
					// callback rather than on the executor.
					MessageUtil.sendOkToHandler(h, b);
				} catch (NearMeException e) {
					e.printStackTrace();
					MessageUtil.sendFailToHandler(h);
				}
				
			}
		};
		
		this.getGCContext().getExecutorService().execute(r);
	}
	
	private void callCharge(String orderContent){
		// The loading view is closed here only when the setting is on; otherwise it stays until a
		// later onSuccess or onFailure.
		if (GameCenterSettings.isNeedShowLoading) {
			mViewManager.dismissCommonLoading();
		}
		
		try {
			JSONObject base = new JSONObject(orderContent);
			String callback = base.getString("callBackUrl");
			String order = base.getString("order");
			String sign = base.getString("sign");

			// These are static fields, so each charge overwrites the notify URL and partner id for
			// every later NearMePay request.
			AppInfo.NOTIFY_URL = callback;
			AppInfo.PARTNER_ID = Configuration.PAY_CODE;

			// The product price is the unit amount, while the PayExtraInfo total below uses the
			// same type-1 rule as onRun, for example 5 times 3 giving "15.0".
			Product pro = new Product(order, productInfo.getProductName(),
					productInfo.getProductDesc(),
					productInfo.getAmount()+"");
			
			// The two empty strings fill the slots where RMBPaymentBusiness passes the rate and
			// the product name.
			PayExtraInfo payInfo = new PayExtraInfo(this.CURRENT_PAY_TYPE+"",
					this.getAccessToken().getToken(), this.getAccessToken().getSecret(),
					"", "", productInfo.getType() == 1 ? (productInfo.getAmount()
							* productInfo.getCount()) + "" : productInfo.getAmount()
							+ "");
			
			RequestModel requestModel = new RequestModel(getContext(), pro,
					payInfo, Util.getChannel(getContext()));
			requestModel.setSign(sign);

			NearMePay nearMePay = new NearMePay(getContext());
			// The message content is ignored; any reply from the payment screen leads to a fresh
			// balance check and payment attempt.
			nearMePay.pay(requestModel, GameCenterSettings.isOritationPort, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					checkAgain();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			int code = 4001;
			onFailure(Util.getStringByCode(code), code);
		}
	}
	
	
	private void checkAgain(){
		
		this.showIsHanding(getContext().getString(R.string.nmgc_global_ischeckorder));
		// Bound to the thread that calls checkAgain, so the worker can post the shortfall result
		// back there.
		final Handler emptyHandler = new Handler();
		
		
		Handler handler = MessageUtil.getCommonHandler(
				new MessageUtil.CommonHDCallback() {
			
			@Override
			public void onSuccess(Bundle data) {
				NBAOPaymentBusiness.this.dismissHanding();
				String content = data.getString("data");
				// After a top-up, a shortfall maps to 3001 rather than starting another order, so
				// the payment screen opens at most once per run.
				if (content != null) {
					if (content.equalsIgnoreCase("ok")) {
						int code = 1001;
						NBAOPaymentBusiness.this.onSuccess(Util.getStringByCode(code), code);
					} else if (content.equalsIgnoreCase("fail")) {
						int code = 1004;
						NBAOPaymentBusiness.this.onFailure(Util.getStringByCode(code), code);
					} else if (content.equalsIgnoreCase(
							NBAOPaymentBusiness.this.getContext().getString(R.string.nmgc_user_balance_not_enough))) {
						int code = 3001;
						NBAOPaymentBusiness.this.onFailure(Util.getStringByCode(code), code);
					} else if (content.equalsIgnoreCase("TYPE_ERROR")) {
						int code = 1006;
						NBAOPaymentBusiness.this.onFailure(Util.getStringByCode(code), code);
					}else{
						int code = 1004;
						NBAOPaymentBusiness.this.onFailure(Util.getStringByCode(code), code);
					}
				} else {
					// A missing reply goes through this callback's own onFailure, which reports
					// 1003.
					onFailure(null);
				}
			}

			@Override
			public void onFailure(Bundle data) {
				NBAOPaymentBusiness.this.dismissHanding();
				int code = 1003;
                NBAOPaymentBusiness.this.onFailure(Util.getStringByCode(code), code);
			}
		});
		
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					String balance = AccountAgent.getInstance().
							getUserBalance(NBAOPaymentBusiness.this.getContext(),
							NBAOPaymentBusiness.this.getAccessToken());
					double userBalance = 0.0d;
					try {
						JSONObject jsonObject = new JSONObject(balance);
						userBalance = Double.parseDouble((String)jsonObject.getString("gameBalance"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					String content = "";
					
					double amount = 0d;
					if(productInfo.getType() == 1){
						amount = productInfo.getAmount() * productInfo.getCount();
					} else {
						amount = productInfo.getAmount();
					}
					
					// A shortfall is posted through emptyHandler, not the common handler, so
					// onSuccess above never sees it; emptyHandler reports 3001 itself.
					if(userBalance < amount){
						//订单失败；
						emptyHandler.post(new Runnable() {
							public void run() {
								NBAOPaymentBusiness.this.dismissHanding();
								int code = 3001;
								NBAOPaymentBusiness.this.onFailure(Util.getStringByCode(code), code);
							}
						});
					} else{
						content = AccountAgent.getInstance().
								requestPayment(NBAOPaymentBusiness.this.getContext(),
								NBAOPaymentBusiness.this.getAccessToken(),
								Util.convertProductInfo(productInfo));
						
						Bundle b = NBAOPaymentBusiness.this.getOKBundle();
						b.putString("data", content);
						MessageUtil.sendOkToHandler(handler, b);
					}
				} catch (NearMeException e) {
					e.printStackTrace();
					// A NearMeException from either balance or payment becomes code 1003 through
					// the handler's onFailure.
					MessageUtil.sendFailToHandler(handler);
				}
			}
		};
		
		this.getGCContext().getExecutorService().execute(r);
	}
	
}
