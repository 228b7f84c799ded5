/*
 * Sends analytics records through MobileClickAgent, gated on a positive app code kept under
 * "open.appcode" in the preferences file "com.nearme.gamecenter.open". getAppCode reads that key
 * through GCInternal.mCurrentContext and caches it in system_id. tryGetAppCode fills the same key
 * through SPUtil by asking AccountAgent on a background thread. Until a positive code is stored,
 * onAppStart, onUserAction and onEvent send nothing. SPUtil.init must have run before
 * tryGetAppCode or CheckStartedIn24Hours is called, since SPUtil.getInstance throws otherwise.
 */
package com.nearme.gamecenter.open.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.open.AccountAgent;
import com.oppo.statistics.open.MobileClickAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AnalyticUtil {

    private static final boolean useAnalytics = true;

    /**
     * Cached app code. Zero or below means it is not loaded yet, so getAppCode rereads preferences
     * on each call until a positive code appears.
     */
    private static int system_id = 0;

    public static final int APP_CODE = 1001;

    public static final int A_REG_CLICK = 1000070;
    public static final int A_REG_COMPLETE = 1000072;
    public static final int A_ONEKEY_NOCARD = 1000074;
    public static final int A_ONEKEY_SEND_MESSAGE_FAILURE = 1000075;
    public static final int A_ONEKEY_SEND_MESSAGE_SUCCESS = 1000076;
    public static final int A_ONEKEY_TIMEOUT_FAILURE = 1000077;
    public static final int A_ONEKEY_SUCCESS = 1000078;

    // 游客登录
    public static final int A_VISITOR_BEGIN = 1000100;
    public static final int A_VISITOR_SUCCESS = 1000101;
    public static final int A_VISITOR_FAIL = 1000102;

    /**
     * 一键分析新注册点击事件
     */
    public static final String EVENT_CLICK_NEW_REG = "SDK_NEW_REG_CLICK";

    /**
     * 一键分析新注册完成事件
     */
    public static final String EVENT_NEW_REG_COMPLETE = "SDK_NEW_REG_COMPLETE";

    /** 注册测试事件id */
    public static final String EVENT_REGISTER_TEST = "GC_SDK_REGISTER_TEST";
    public static String REGISTER_STEP = "";

    public static final String EVENT_STARTED_IN24HOURS = "SDK_EVENT_STARTED_IN24HOURS";



    public static final String EVENT_REG_TYPE = "EVENT_REG_TYPE";

    public static final String EVENT_REG_TYPE_FAST = "EVENT_REG_TYPE_FAST";
    public static final String EVENT_REG_TYPE_PHONE = "EVENT_REG_TYPE_PHONE";
    public static final String EVENT_REG_TYPE_NORMAL = "EVENT_REG_TYPE_NORMAL";

    /**
     * A null id is sent as "0". A call made before an app code exists is dropped, not queued.
     */
    public static void onAppStart(Context ctx, String id) {
        int code = getAppCode();

        if (code > 0) {
            if (id == null) {
                MobileClickAgent.addAppStart(ctx, "0", code);
            } else {
                MobileClickAgent.addAppStart(ctx, id, code);
            }
        }
    }

    /**
     * Unlike the other reporters, this one is not gated on the app code.
     */
    public static void onLoginSuccess(Context ctx, String id) {
        if (id == null) {
            MobileClickAgent.setSsoID(ctx, "0");
        } else {
            LogUtil.i("byl", "setSsoID = " + id);
            MobileClickAgent.setSsoID(ctx, id);
        }
    }

    public static void onUserAction(Context ctx, int event_id) {
        int code = getAppCode();
        if (code > 0) {
            MobileClickAgent.addUserAction(ctx, event_id, code);
        }
    }

    /**
     * 自定义事件<br>
     * eventId_VALUE唯一标识一个事件类型，label作为事件标签
     *
     * @param ctx
     *            上下文
     * @param event_id
     *            事件ID
     * @param label
     *            事件标签
     */
    public static void onEvent(Context ctx, String event_id, String label) {
        // The code acts only as a gate here; MobileClickAgent.onEvent is not given it, only the
        // fixed string below.
        int code = getAppCode();
        if (code > 0) {
            MobileClickAgent.onEvent(ctx, event_id, label, "TIMELY+2G+3G+WIFI");
        }
    }

    /**
     * Once the cached code is positive, it is returned without touching preferences. Otherwise the
     * key is read again and whatever is found is cached, including the default -1. Example: a
     * first call with nothing stored sets system_id to -1; after tryGetAppCode saves 42, the next
     * call reads 42 and never reads preferences again. With no GCInternal.mCurrentContext it
     * returns -1 and leaves the cache unchanged.
     */
    public static int getAppCode() {

        if (system_id <= 0) {
            SharedPreferences sp = getSharedPreferences();
            if (sp != null) {
                system_id = sp.getInt("open.appcode", -1);
                return system_id;
            }
        } else {
            return system_id;
        }

        return -1;
    }

    private static SharedPreferences getSharedPreferences() {
        if (GCInternal.mCurrentContext != null) {
            return GCInternal.mCurrentContext.getSharedPreferences("com.nearme.gamecenter.open", 0);

        }
        return null;
    }

    public static void tryGetAppCode(final Context ctx) {
        // With no context held by SPUtil this yields -1, so a fetch is started in that case too.
        int code = SPUtil.getInstance().getInt("open.appcode", -1);

        if (code <= 0) {
            // 尝试从接口中获取code

            Runnable getAppCodeTask = new Runnable() {

                @Override
                public void run() {
                    try {
                        LogUtil.i(
                                "NearMeOauth",
                                "获取system_id线程启动 " + Thread.currentThread().getId() + ":"
                                        + Thread.currentThread().getName());

                        // getParam should return JSON with an integer "sysId". Invalid JSON, a
                        // missing key or a non-positive value stores nothing, and a
                        // NearMeException ends the task silently.
                        String s = AccountAgent.getInstance().getParam(ctx);
                        int get_code = -1;

                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            get_code = jsonObject.getInt("sysId");
                        } catch (Exception e) {
                            get_code = -1;
                        }

                        if (get_code > 0) {
                            LogUtil.i("NearMeOauth", "###### get system code from net : " + get_code);
                            // Only persisted here; system_id picks it up on the next getAppCode
                            // call, because that method rereads while its cache is not positive.
                            SPUtil.getInstance().saveIntPreByTag("open.appcode", get_code);
                        }
                    } catch (NearMeException e) {

                    }
                }
            };

            ExecutorService threadPool = Executors.newCachedThreadPool();
            threadPool.execute(getAppCodeTask);
        }

    }

    /**
     * Only the first call that finds the package stores the first-start time, and only that call
     * compares the current time with the package's first install time. Example: an install 3 hours
     * ago gives 10,800,000 ms, under 86,400,000, so EVENT_STARTED_IN24HOURS is sent with the app
     * code as its label. If the package is missing, nothing is stored and a later call tries
     * again.
     */
    @SuppressLint("NewApi")
    public static void CheckStartedIn24Hours(Context ctx) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(GetResource.PLUGIN_PACKAGE_NAME,
                    0);
            long packageInstallTime = packageInfo.firstInstallTime;
            long firstStartedTime = SPUtil.getInstance().getLong("open.game_first_started_time", -1);
            if (-1 == firstStartedTime) {
                SPUtil.getInstance().saveLongPreByTag("open.game_first_started_time", System.currentTimeMillis());
                if ((System.currentTimeMillis() - packageInstallTime) < 24 * 60 * 60 * 1000) {
                    AnalyticUtil.onEvent(ctx, EVENT_STARTED_IN24HOURS, String.valueOf(AnalyticUtil.getAppCode()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
