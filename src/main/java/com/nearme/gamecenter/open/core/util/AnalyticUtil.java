/*
 * Forwards SDK analytics to MobileClickAgent: app starts, the logged-in SSO id, numeric user
 * actions and named events. Every report except onLoginSuccess first asks getAppCode for an app
 * code and is dropped when that code is not positive. getAppCode reads the code from the
 * SharedPreferences of GCInternal.mCurrentContext and caches it in the static system_id. So
 * reporting only works once that context is set and the preferences hold
 * Configuration.PRE_DATA_APPCODE.
 */
package com.nearme.gamecenter.open.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.model.Configuration;
import com.nearme.oauth.log.LogUtil;
import com.oppo.statistics.open.MobileClickAgent;

public class AnalyticUtil {
    private final static boolean useAnalytics = true;
    /**
     * Cache for getAppCode. A value of 0 or below means "not loaded yet", so lookups keep hitting
     * the preferences until a positive code is stored.
     */
    private static int system_id = 0;

    /**
     * Integer action ids of the kind onUserAction passes to MobileClickAgent.addUserAction.
     */
    public final static int A_REG_CLICK = 1000070;
    //注册完成
    public final static int A_REG_COMPLETE = 1000072;
    //一键闪注
    public final static int A_ONEKEY_NOCARD = 1000074;
    //短信发送失败
    public final static int A_ONEKEY_SEND_MESSAGE_FAILURE = 1000075;
    //短信发送成功
    public final static int A_ONEKEY_SEND_MESSAGE_SUCCESS = 1000076;
    //一键闪注超时
    public final static int A_ONEKEY_TIMEOUT_FAILURE = 1000077;
    //一键闪注成功
    public final static int A_ONEKEY_SUCCESS = 1000078;
    //游客登录统计
    public final static int A_VISITOR_BEGIN     = 1000100;
    public final static int A_VISITOR_SUCCESS   = 1000101;
    public final static int A_VISITOR_FAIL      = 1000102;

    public static final int APP_CODE=1001;


    public static final String EVENT_CLICK_NEW_REG = "SDK_NEW_REG_CLICK";
    public static final String EVENT_NEW_REG_COMPLETE = "SDK_NEW_REG_COMPLETE";
    public static final String EVENT_REGISTER_TEST = "GC_SDK_REGISTER_TEST";
    public static String REGISTER_STEP = "";
    public static final String EVENT_STARTED_IN24HOURS = "SDK_EVENT_STARTED_IN24HOURS";

    public static final String EVENT_REG_TYPE = "EVENT_REG_TYPE";
    public static final String EVENT_REG_TYPE_FAST = "EVENT_REG_TYPE_FAST";
    public static final String EVENT_REG_TYPE_PHONE = "EVENT_REG_TYPE_PHONE";
    public static final String EVENT_REG_TYPE_NORMAL = "EVENT_REG_TYPE_NORMAL";

    /**
     * Records an app start under the cached app code. A null sessionID is sent as "0", so the
     * agent never receives null.
     */
    public static void onAppStart(Context ctx, String sessionID) {
        if (useAnalytics) {
            // This local shadows the static field; getAppCode updates the field itself.
            int system_id = getAppCode();
            if (system_id > 0) {
                if (null == sessionID) {
                    MobileClickAgent.addAppStart(ctx, "0", system_id);
                } else {
                    MobileClickAgent.addAppStart(ctx, sessionID, system_id);
                }
            }
        }
    }

    /**
     * Not gated by the app code, unlike the other reports, so the SSO id is set even before a code
     * is stored. A null id is sent as "0".
     */
    public static void onLoginSuccess(Context ctx, String ssoId) {
        if (useAnalytics) {
            if (null == ssoId) {
                MobileClickAgent.setSsoID(ctx, "0");
            } else {
                LogUtil.i("byl", "setSsoID = " + ssoId);
                MobileClickAgent.setSsoID(ctx, ssoId);
            }
        }
    }

    public static void onUserAction(Context ctx, int event_id) {
        if (useAnalytics) {
            int system_id = getAppCode();
            if (system_id > 0) {

                MobileClickAgent.addUserAction(ctx, event_id, system_id);
            }
        }
    }

    /**
     * The app code only gates the call and is not passed on. The last argument is a fixed string
     * passed to the agent unchanged.
     */
    public static void onEvent(Context ctx, String event_id, String label) {
        if (useAnalytics) {
            int system_id = getAppCode();
            if (system_id > 0) {
                MobileClickAgent.onEvent(ctx, event_id, label, "TIMELY+2G+3G+WIFI");
            }
        }
    }

    /**
     * Example: if the key is missing, the first call stores and returns -1. The next call sees -1
     * <= 0 and reads the preferences again. Once 1001 is stored, later calls return the cache
     * without touching preferences. With no current context it returns -1 and caches nothing.
     */
    public static int getAppCode() {
        if (system_id <= 0) {
            SharedPreferences sp = getSharedPreferences();
            if (sp != null) {
                system_id = sp.getInt(Configuration.PRE_DATA_APPCODE,-1);
                return system_id;
            } else {
                return -1;
            }
        } else {
            return system_id;
        }
    }

    /**
     * Returns the private "com.nearme.gamecenter.open" preferences of the current SDK context, or
     * null when no context has been set.
     */
    private static SharedPreferences getSharedPreferences() {
        if (GCInternal.mCurrentContext != null) {
            return GCInternal.mCurrentContext.getSharedPreferences(
                    "com.nearme.gamecenter.open",
                    Context.MODE_PRIVATE);
        } else {
            return null;
        }
    }

}
