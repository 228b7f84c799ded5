/*
 * Static pass-throughs to the user-centre AccountAgent; the calls made per game pass this game's
 * app code as a decimal string so the agent answers for this game.
 */
package com.nearme.gamecenter.open.core.account;

import android.content.Context;
import android.os.Handler;

import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.oppo.usercenter.sdk.AccountAgent;

public class UcAccountHelper {
	public static void init(final Context context, boolean isReqOpenSDK) {
		AccountAgent.init(context, isReqOpenSDK);
	}
	
	public static void reqTokenForMultiAccount(final Context context, final Handler handler, AccountManager accountManager) {

		// Offers the stored non-visitor account names, newest login first, to the agent's
		// multi-account token request, passing the handler on.
		AccountAgent.reqTokenForMultiAccount(context, handler, String.valueOf(AnalyticUtil.getAppCode()), accountManager.getNormalAccountNameList());
		
	}
	
    public static String getUserName(final Context context) {
    	return AccountAgent.getUserName(context, String.valueOf(AnalyticUtil.getAppCode()));
    }
	
	public static void reqAutoToken(final Context context, final Handler handler) {
    	AccountAgent.reqAutoLogin(context, handler, String.valueOf(AnalyticUtil.getAppCode()));
	}
	
	/**
	 * Logout and the settings-page jump take no app code, unlike the other per-game calls.
	 */
	public static void reqLogout(Context context) {
		AccountAgent.reqLogout(context);
	}

    public static boolean isLogin(final Context context) {
    	return AccountAgent.isLogin(context, String.valueOf(AnalyticUtil.getAppCode()));
    }

    public static String getToken(final Context context) {
    	return AccountAgent.getToken(context, String.valueOf(AnalyticUtil.getAppCode()));
    }
	
	public static void jumpUCSettingPage(final Context context) {
    	AccountAgent.jumpUCSettingPage(context);
	}
	
	public static void jumpToFuc(final Context context) {
		AccountAgent.jumpToFuc(context, String.valueOf(AnalyticUtil.getAppCode()));
	}
}
