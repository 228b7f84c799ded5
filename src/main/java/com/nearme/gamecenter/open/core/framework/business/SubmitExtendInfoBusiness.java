/*
 * Posts extendInfo for the current account's numeric uid through AccountAgent.postInfo and maps
 * the reply to a bundle. resultCode 1001 gives an OK bundle with the raw reply; any other code
 * gives a failure bundle with the reply and that code. A non-JSON reply gives 1009, and a
 * NearMeException gives its mapped code and text. onHandleResult passes the bundle's data string
 * and code to onSuccess or onFailure.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.os.Bundle;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.open.AccountAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitExtendInfoBusiness extends HttpRequestBusiness {

	private String extendInfo;
	public SubmitExtendInfoBusiness(ApiCallback callbackHelper,
			ApiManager apiManager, String extendInfo, Activity activity) {
		super(callbackHelper, apiManager, activity);
		this.extendInfo=extendInfo;
	}

	@Override
	protected boolean onBeforeRun() {
		return onCommonBefore();
	}

	@Override
	protected Bundle onRun() {
		Bundle okBundle = getOKBundle();
		
		Bundle failBundle = getFailBundle();
		AccountManager mAccountManager=null;
		try {
			mAccountManager=(AccountManager) getGCContext().getService(GCContext.ACCOUNT_SERVICE);
			String usrIdStr=mAccountManager.getCurrentLoginAccount().getUid();
			// The uid must be a decimal string that fits in an int.
			int usrId=Integer.parseInt(usrIdStr);
			String postInfoRlt=AccountAgent.getInstance().postInfo(getContext(), this.getAccessToken(),
					this.extendInfo, "URL_POST_USR_ROLE_INFO", usrId);
			try {
				//判断返回码是否是1001
				String rltCode="";
				JSONObject rltInJson= new JSONObject(postInfoRlt);
				rltCode=rltInJson.getString("resultCode");
				if(rltCode.equalsIgnoreCase("1001")){
					//返回成功
					okBundle.putString("data", postInfoRlt);
					return okBundle;
				}else{
					//返回错误码
					failBundle.putString("data", postInfoRlt);
					// The server's resultCode becomes the failure code as is.
					failBundle.putInt(RESULT_ERROR_CODE,Integer.parseInt(rltCode));
					return failBundle;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				//返回不是json格式
				failBundle.putString("data","return type error,not json");
				// 1009 is the same code NormalKebiPayment uses when a reply is not JSON.
				failBundle.putInt(RESULT_ERROR_CODE,1009);
				return failBundle;
			}
		} catch (NearMeException e) {
            e.printStackTrace();
            failBundle.putString("data",
					Util.getStringByCode(Util.changeCauseToCode(e)));
            failBundle
					.putInt(RESULT_ERROR_CODE,Util.changeCauseToCode(e));
            return failBundle;
		}
	}

	@Override
	protected void onHandleResult(Bundle b) {
		if(isBundleOk(b)){
			//请求成功
			onSuccess(b.getString("data"),1001);
		}else{
			int code=b.getInt(RESULT_ERROR_CODE);
			onFailure(b.getString("data"),code);
		}
	}

}
