/*
 * Keeps a registry of API calls that are still running, keyed by each call's hashCode. excuteApi
 * registers a call and then runs its onExcute. The trigger methods pass one result to the call's
 * callback and remove the entry, so a later report for the same object throws. Login and ReLogin
 * calls also start the app on GCInternal, and on success show the welcome too. The int overloads
 * let code that holds only the hash key send results through the call's own onSuccess or
 * onFailure.
 */
package com.nearme.gamecenter.open.core.framework;

import com.nearme.gamecenter.open.core.framework.business.LoginBusiness;
import com.nearme.gamecenter.open.core.framework.business.ReLoginBusiness;
import com.nearme.gamecenter.open.core.smallboy.SmallBoyManager;
import com.nearme.gamecenter.open.core.util.Logger;
import com.nearme.gamecenter.open.core.util.Util;

import java.util.HashMap;

public class ApiManager extends GCContextWrapper {

	public static final String TAG_API_ID = "api_id";

	private HashMap<Integer, ApiBusiness> mApiList = new HashMap<Integer, ApiBusiness>();

	public ApiManager(GCContext mGContext) {
		super(mGContext);
	}

	/**
	 * Registers the api by its hash code and executes it.
	 * 
	 * @param apiBusiness the api to run; the same object may not be registered twice
	 */
	public void excuteApi(ApiBusiness apiBusiness) {
		// containsValue matches by equals, so an object is refused only while it is still
		// registered. Once its result has been delivered and it has been removed, it can run
		// again.
		if (mApiList.containsValue(apiBusiness)) {
			throw new RuntimeException("apibusiness can not be the same object");
		}
		mApiList.put(apiBusiness.hashCode(), apiBusiness);
		try {
			apiBusiness.onExcute();
		} catch (Exception e) {
			Logger.error("Api call occur a error while executing : "
					+ e.getMessage());
			e.printStackTrace();
			// A call that failed before it was answered fails with 1004, so it is not left waiting.
			if (mApiList.containsValue(apiBusiness)) {
				apiBusiness.onFailure(Util.getStringByCode(1004), 1004);
			}
		}
	}

	public void triggerSuccess(ApiBusiness apiBusiness, String result, int apiId) {
		if (mApiList.containsValue(apiBusiness)) {
			// The callback runs before the entry is removed, so code inside it still sees this
			// call as registered.
			apiBusiness.mCallbackHelper.onSuccess(result, apiId);
			if (apiBusiness instanceof LoginBusiness
					|| apiBusiness instanceof ReLoginBusiness) {
				GCInternal.getInstance().appStart();
				GCInternal.getInstance().showWelcome();
			}
			mApiList.remove(apiBusiness.hashCode());
		} else {
			// A report for a call that is not registered, or one already answered, ends here.
			throw new RuntimeException("api not exist while call back");
		}
	}

	public void triggerFailure(ApiBusiness apiBusiness, String error, int apiId) {
		if (mApiList.containsValue(apiBusiness)) {
			if (apiBusiness.mCallbackHelper != null) {
				apiBusiness.mCallbackHelper.onFailure(error, apiId);
			}
			if (apiBusiness instanceof LoginBusiness
					|| apiBusiness instanceof ReLoginBusiness) {
				GCInternal.getInstance().appStart();
			}
			mApiList.remove(apiBusiness.hashCode());
		} else {
			throw new RuntimeException("api not exist while call back");
		}
	}

	/**
	 * An unknown key is ignored quietly, unlike the object overloads, which throw. A found call
	 * goes through its own onFailure, which leads back to triggerFailure with the object.
	 */
	public void triggerFailure(int hashCode, String error, int apiId) {
		ApiBusiness ap = mApiList.get(hashCode);
		if (ap != null) {
			ap.onFailure(error, apiId);
		}
	}

	public void triggerSuccess(int hashCode, String result, int apiId) {
		ApiBusiness ap = mApiList.get(hashCode);
		if (ap != null) {
			ap.onSuccess(result, apiId);
		}
	}

	private void refreshMsgCount() {
		SmallBoyManager mSmallBoyManager = GCInternal.getInstance()
				.getSmallBoyManager();
		if (mSmallBoyManager != null) {
			mSmallBoyManager.updateUserMsgCount(getContext());
		}

		GCInternal.getInstance().saveBooleanPreByTag("open.switch_account_tag", true);
	}

}
