/*
 * Reports app starts and user-action events to MobileClickAgent, each tagged with an app code read
 * from shared preferences. Both public methods call getAppCode first and send nothing unless the
 * code is positive. getAppCode reads the preference through GameCenterSDK.mCurrentContext, so that
 * context must be set before any event can be sent, and it keeps a positive code in the static
 * system_id for later calls.
 */
package com.nearme.gamecenter.open.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.oppo.statistics.open.MobileClickAgent;

public class AnalyticUtil {
    private final static boolean useAnalytics = true;
    /**
     * Cached app code; a value of zero or below means it is not yet known, so the preferences are
     * read again on the next call.
     */
    private static int system_id = 0;

    public final static int APP_CODE = 1001;
    /**
     * common type define
     */
    /** 注册 */
    public final static int A_REG_CLICK = 1000070;
    /** 注册完成 */
    public final static int A_REG_COMPLETE = 1000072;
    /** 无卡注册 */
    public final static int A_ONEKEY_NOCARD = 1000074;
    /** 短信发送失败 */
    public final static int A_ONEKEY_SEND_MESSAGE_FAILURE = 1000075;
    /** 短信发送成功 */
    public final static int A_ONEKEY_SEND_MESSAGE_SUCCESS = 1000076;
    /** 短信超时失败 */
    public final static int A_ONEKEY_TIMEOUT_FAILURE = 1000077;
    /** 无卡注册成功 */
    public final static int A_ONEKEY_SUCCESS = 1000078;
    /** 游客注册开始 */
    public final static int A_VISITOR_BEGIN = 1000100;
    /** 游客注册成功 */
    public final static int A_VISITOR_SUCCESS = 1000101;
    /** 游客注册失败 */
    public final static int A_VISITOR_FAIL = 1000102;
    
    /**
     * onAppStart
     * @param ctx
     * @param id
     */
    public static void onAppStart(Context ctx, String id) {
        // A code of zero or below, as when the preference is missing or no context is set, drops
        // the event silently.
        int code = getAppCode();
        if (code > 0) {
            if (id == null) {
                MobileClickAgent.addAppStart(ctx, "0", code);
                return;
            }
            MobileClickAgent.addAppStart(ctx, id, code);
        }
    }
    
    /**
     * Record user action
     * @param ctx
     * @param event_id
     */
    public static void onUserAction(Context ctx, int event_id) {
        int code = getAppCode();
        if (code > 0) {
            MobileClickAgent.addUserAction(ctx, event_id, code);
        }
    }

    /**
     * get app code
     * 
     * @return -1 fail! positive number is oppo app in market
     */
    private static int getAppCode() {
        // Only a positive cached value skips the lookup. When "open.appcode" is absent, the -1
        // default is stored but still reread next time: a call before the code is saved returns
        // -1, and a later call after 5 is saved returns 5 and caches it.
        if (system_id <= 0) {
            SharedPreferences sp = getSharedPreferences();
            if (sp != null) {
                system_id = sp.getInt("open.appcode", -1);
                return system_id;
            }
            return -1;
        } else {
            return system_id;
        }
    }
    
    /**
     * get the preference of app
     * @return preferences or null 
     */
    private static SharedPreferences getSharedPreferences() {
        // Returns null until GameCenterSDK.mCurrentContext is set, which makes getAppCode return
        // -1.
        if (GameCenterSDK.mCurrentContext != null) {
            return GameCenterSDK.mCurrentContext.getSharedPreferences("com.nearme.gamecenter.open",
                    Context.MODE_PRIVATE);
        } else {
            return null;
        }
    }
}
