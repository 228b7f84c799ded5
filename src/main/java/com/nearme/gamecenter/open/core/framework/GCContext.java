/*
 * Abstract environment shared by the managers. It supplies the Android Context, an executor for
 * background work, shared preferences, game settings, and named services looked up by the string
 * constants below.
 */
package com.nearme.gamecenter.open.core.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.nearme.gamecenter.open.api.GameCenterSettings;

import java.util.concurrent.ExecutorService;

public abstract class GCContext {
	/** 账户管理服务 */
	public static final String ACCOUNT_SERVICE = "account_service";

	/** view控制服务 */
	public static final String VIEW_SERVICE = "view_service";

	/** 内部接口调用服务 */
	public static final String API_SERVICE = "api_service";

	/** 下载服务 */
	public static final String DOWNLOAD_SERVICE = "download_service";

	/** 显示绑定提示信息 */
	public static final String PRE_TAG_NEED_SHOW_BIND = "pre.need_show_bind";

	/** 每天显示一次,显示绑定提示信息 */
	public static final String PRE_TAG_NEED_SHOW_BIND_DAILY = "pre.need_show_bind_daily";

	public static final String PRE_TAG_NEED_REM_PWD = "pre.need_rem_pwd";
	
	public abstract Context getAndroidContext();

	public abstract ExecutorService getExecutorService();

	public abstract SharedPreferences getSharedPreferences();

	public abstract GameCenterSettings getGameCenterSettings();

	/**
	 * Returns a plain Object, so callers cast it; ApiBusiness, for example, casts the
	 * ACCOUNT_SERVICE result to AccountManager.
	 */
	public abstract Object getService(String name);
}
