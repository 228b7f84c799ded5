/*
 * Abstract context that framework classes share. Subclasses supply the Android Context, the game
 * center settings, an executor, and named services looked up by the string keys below. It also
 * holds preference key names.
 */
package com.nearme.gamecenter.open.core.framework;

import android.content.Context;

import com.nearme.gamecenter.open.api.GameCenterSettings;

import java.util.concurrent.ExecutorService;

public abstract class GCContext {

    /**
     * 通过账号服务获取用户相关信息
     */
    public final static String ACCOUNT_SERVICE = "account_service";

    /**
     * 获取任务下载服务
     */
    public final static String DOWNLOAD_SERVICE = "download_service";

    /**
     * 调用API信息列表
     */
    public final static String API_SERVICE = "api_service";

    /**
     * 界面服务
     */
    public final static String VIEW_SERVICE = "view_service";

    // /////////////////////以下是preference key///////////////////////
    public final static String PRE_TAG_NEED_SHOW_BIND = "pre.need_show_bind";
    public final static String PRE_TAG_NEED_SHOW_BIND_DAILY = "pre.need_show_bind_dia_daily";
    public final static String PRE_TAG_NEED_REM_PWD = "pre.need_rem_pwd";

    /**
     * Returns Object, so callers cast it; HttpRequestBusiness casts the ACCOUNT_SERVICE result to
     * AccountManager.
     */
    public abstract Object getService(String name);

    public abstract Context getAndroidContext();

    public abstract GameCenterSettings getGameCenterSettings();

    /**
     * HttpRequestBusiness runs each onRun on this executor.
     */
    public abstract ExecutorService getExecutorService();

}
