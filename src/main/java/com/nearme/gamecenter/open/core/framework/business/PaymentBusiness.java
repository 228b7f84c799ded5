/*
 * Base class for payment flows that adds UI helpers to the HTTP request lifecycle. The constructor
 * looks up the account service and creates a ViewManager for the shared common loading view.
 * showLoading builds a new per-instance LoadingDialog with a rotating indicator, and
 * dismissLoading closes whichever dialog was stored last. savePayActionTag sets a preference flag
 * that other code can read later.
 */
package com.nearme.gamecenter.open.core.framework.business;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.framework.ApiManager;
import com.nearme.gamecenter.open.core.framework.GCContext;
import com.nearme.gamecenter.open.core.framework.ViewManager;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.dialog.LoadingDialog;

public abstract class PaymentBusiness extends HttpRequestBusiness {
	protected AccountManager mAccountManager;
	private LoadingDialog mLoadingDialog;
	protected ViewManager mViewManager;
	public PaymentBusiness(ApiCallback callbackHelper,
			ApiManager apiManager, Activity activity) {
		super(callbackHelper, apiManager, activity);
		// Looked up once at construction and kept for subclasses.
		mAccountManager=(AccountManager) getGCContext().getService(GCContext.ACCOUNT_SERVICE);
		mViewManager = new ViewManager(getGCContext());
	}

	public PaymentBusiness(ApiCallback callbackHelper, ApiManager apiManager) {
		// Leaves the activity null, so the showLoading overloads hit an exception here that their
		// catch blocks swallow, and nothing is shown.
		this(callbackHelper, apiManager, null);
	}

	/**
	 * 保存一个下次需要显示自动绑定onetap的标志
	 */
	protected void savePayActionTag(){
		SharedPreferences sp=getGCContext().getSharedPreferences();
		// Without shared preferences the flag is silently not saved.
		if(sp!=null){
			SharedPreferences.Editor editor=sp.edit();
			editor.putBoolean(GCContext.PRE_TAG_NEED_SHOW_BIND, true);
			// commit writes synchronously, so the flag is stored before this method returns.
			editor.commit();
		}
	}

	/**
	 * 此方法需要在ui线程上执行
	 */
	protected void showLoading(Activity activity, int stringId){
		try {
	    	// Each call replaces mLoadingDialog without closing the previous one, so only the most
	    	// recent dialog can be closed by dismissLoading.
	    	mLoadingDialog = new LoadingDialog(activity, GetResource.getStyleResource("nmgc_loading_dialog"), activity.getString(stringId));
	    	mLoadingDialog.show();

	        Animation animation = AnimationUtils.loadAnimation(activity, GetResource.getAnimResource("nmgc_rotate_ani"));
	        if (mLoadingDialog.mLoadingOuter != null) {
	            // Any running animation is cancelled before the rotate animation starts, so the
	            // two never overlap.
	            if (mLoadingDialog.mLoadingOuter.getAnimation() != null) {
	            	mLoadingDialog.mLoadingOuter.getAnimation().cancel();
	            }
	            
	            mLoadingDialog.mLoadingOuter.startAnimation(animation);
	        }
		} catch (Exception e) {
		}
	}

	protected void showLoading(Activity activity){
		try {
	    	// Same as the overload above, but with the default "handling" text resource.
	    	mLoadingDialog = new LoadingDialog(activity, GetResource.getStyleResource("nmgc_loading_dialog"), activity.getString(GetResource.getStringResource("nmgc_global_handing")));
	    	mLoadingDialog.show();

	        Animation animation = AnimationUtils.loadAnimation(activity, GetResource.getAnimResource("nmgc_rotate_ani"));
	        if (mLoadingDialog.mLoadingOuter != null) {
	            if (mLoadingDialog.mLoadingOuter.getAnimation() != null) {
	            	mLoadingDialog.mLoadingOuter.getAnimation().cancel();
	            }
	            
	            mLoadingDialog.mLoadingOuter.startAnimation(animation);
	        }
		} catch (Exception e) {
		}
	}
	
	/** The shared "handling" loading dialog of the SDK's context; on the UI thread only. */
	protected void showIsHanding() {
		mViewManager.showCommonLoading();
	}

	protected void showIsHanding(String content) {
		mViewManager.showCommonLoading(content);
	}

	/**
	 * Closes the shared view opened by showIsHanding, not the per-instance dialog from
	 * showLoading.
	 */
	protected void dismissHanding() {
		mViewManager.dismissCommonLoading();
	}

	/**
	 * 不能在线程内直接调用
	 */
	protected void dismissLoading(){
    	try {
	    	if (mLoadingDialog != null) {
	        	// The animation is stopped before dismiss; any exception in this block is ignored.
	        	if (mLoadingDialog.mLoadingOuter != null && mLoadingDialog.mLoadingOuter.getAnimation() != null) {
	        		mLoadingDialog.mLoadingOuter.getAnimation().cancel();
	        	}
	        	mLoadingDialog.dismiss();
	    	}
    	} catch (Exception e) {
    	}
	}

}
