/*
 * Pays for a product with money through the NearMePay payment screen, always creating an order
 * first. onBeforeRun stores the bind flag, checks common preconditions and the product, shows a
 * loading view and starts createOrder. createOrder fetches the order on the executor and passes it
 * through a handler to callCharge. callCharge launches the payment screen and maps the status it
 * returns to a result code. onRun and onHandleResult do no work in this flow, and productInfo must
 * be set before running.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.ProductInfo;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.model.Configuration;
import com.nearme.gamecenter.open.core.util.JsonParser;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.PayResult;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.wappay.AppInfo;
import com.nearme.wappay.NearMePay;
import com.nearme.wappay.PayExtraInfo;
import com.nearme.wappay.Product;
import com.nearme.wappay.RequestModel;

import org.json.JSONObject;

/**
 * 支付业务对象类
 *
 */
public class RMBPaymentBusiness extends PaymentBusiness {
	
	/**
	 * Passed as the text "1" for the first PayExtraInfo argument in callCharge.
	 */
	private static final int CURRENT_PAY_TYPE = 1; // currentType
	
	public ProductInfo getProductInfo() {
		return productInfo;
	}

	public RMBPaymentBusiness setProductInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
		return this;
	}

	private ProductInfo productInfo;
	

	public RMBPaymentBusiness(ApiCallback callback,ApiManager mApiManager) {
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
			this.showIsHanding();
			this.createOrder();
			// The order flow is already started and reports by itself through onSuccess or
			// onFailure, so every branch returns false.
			return false;
		} 
		return false;
	}
	
	
	private void savaPayActionTag(){
		SharedPreferences sp = this.getGCContext().getSharedPreferences();
		if(sp!=null){
		    SharedPreferences.Editor editor = sp.edit();
		    editor.putBoolean(GCContext.PRE_TAG_NEED_SHOW_BIND, true);
		    editor.commit();
		}
	}

	
	@Override
	protected Bundle onRun() {
		// No bundle is produced here; ordering and payment are driven from onBeforeRun.
		return null;
	}

	@Override
	protected void onHandleResult(Bundle b) {

	}
	
	@Override
	public void onFailure(String content, int code) {
		// The loading view is dismissed first, so every outcome of the order and payment hides it.
		this.mViewManager.dismissCommonLoading();
		super.onFailure(content, code);
	}
	
	@Override
	public void onSuccess(String content, int code) {
		this.mViewManager.dismissCommonLoading();
		super.onSuccess(content, code);
	}
	
	private void createOrder(){
		// A reply whose "order" field is "fail", or that is null or not valid JSON, is reported as
		// 4001; any other reply goes on to callCharge.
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
				RMBPaymentBusiness.this.onFailure(Util.getStringByCode(code), code);
			}
		});
		
		
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					// The order type argument is "2" here, against "1" in the balance flow; the
					// token is rebuilt from the request token string.
					String orderContent = AccountAgent.getInstance().
							requestCreateOrder(RMBPaymentBusiness.this.getGCContext()
									.getAndroidContext(),
							new AccessToken(RMBPaymentBusiness.this.mAccountManager.
									getRequestTokenString()),
					        Util.convertProductInfo(productInfo),
					        "2",GCInternal.getInstance().getmPackageName());
					Bundle b = new Bundle();
					b.putString("data", orderContent);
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
		// The loading view is closed here only when the setting is on.
		if (GameCenterSettings.isNeedShowLoading) {
			mViewManager.dismissCommonLoading();
		}
		
		try {
			JSONObject base = new JSONObject(orderContent);
			String callback = base.getString("callBackUrl");
			String order = base.getString("order");
			String sign = base.getString("sign");

			// These are static fields, so each charge overwrites the values used by every later
			// NearMePay request.
			AppInfo.NOTIFY_URL = callback;
			AppInfo.PARTNER_ID = Configuration.PAY_CODE;

			Product pro = new Product(order, productInfo.getProductName(),
					productInfo.getProductDesc(),
					productInfo.getAmount()+"");
			
			// Carries the configured rate and the product name, with a total of amount times count
			// for type 1, or the amount alone otherwise.
			PayExtraInfo payInfo = new PayExtraInfo(this.CURRENT_PAY_TYPE+"",
					this.getAccessToken().getToken(), this.getAccessToken().getSecret(),GameCenterSettings.rate,productInfo.getProductName(), productInfo.getType() == 1 ? (productInfo.getAmount()
							* productInfo.getCount()) + "" :productInfo.getAmount() +"");
			
			RequestModel requestModel = new RequestModel(getContext(), pro,
					payInfo, Util.getChannel(getContext()));
			requestModel.setSign(sign);

			NearMePay nearMePay = new NearMePay(getContext());
			nearMePay.pay(requestModel, GameCenterSettings.isOritationPort, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try{
						super.handleMessage(msg);
						// Status "8888" gives 1001 and "8001" gives 4001; any other status passes
						// the order id to checkOrder. Any exception, such as a null reply or
						// status, reports 4001.
						String response = (String)msg.obj;
						PayResult payResult = JsonParser.getPayResult(response);
						final String pay_result = payResult.pay_status;
						if (pay_result.equalsIgnoreCase("8888")) {
							int code = 1001;
							RMBPaymentBusiness.this.onSuccess(Util.getStringByCode(code), code);
						}  else if (pay_result.equalsIgnoreCase("8001")){
							int code = 4001;
							RMBPaymentBusiness.this.onFailure(Util.getStringByCode(code), code);
						}else{
							checkOrder(order);
						}
					}catch(Exception e){
						int code = 4001;
						RMBPaymentBusiness.this.onFailure(Util.getStringByCode(code), code);
					}
				}
			});

		} catch (Exception e) {
			// The order JSON lacked callBackUrl, order or sign, or could not be parsed, so the
			// payment screen is not opened.
			e.printStackTrace();
			int code = 4001;
			onFailure(Util.getStringByCode(code), code);
		}
	}
	
	
}
