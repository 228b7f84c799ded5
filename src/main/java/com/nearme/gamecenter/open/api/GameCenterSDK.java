/*
 * Provides a process-wide singleton that lets a game sign a user in, read and change account data,
 * create orders, pay, share, and show a floating sprite with greetings and an ad. Login is tried
 * in layers: the installed hall app is asked over a bound AIDL service, then a stored token is
 * verified, then a device uid is swapped for a token, and finally a visitor account, an SMS-based
 * one-key registration or a manual account dialog is used. Network work runs on new threads and
 * reports back through Handler messages, where what 0 means an error carrying error_code and what
 * 1 means success carrying data, so callbacks fire on the thread that created the Handler. Shared
 * mutable fields hold the login state, the current dialogs and the one-key progress flags, and
 * init must run before getInstance or any other call.
 */
package com.nearme.gamecenter.open.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.aidl.IRemoteService;
import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.ChargeActivity;
import com.nearme.gamecenter.open.core.ProfileSettingActivity;
import com.nearme.gamecenter.open.core.RegisterActivity;
import com.nearme.gamecenter.open.core.WebActivity;
import com.nearme.gamecenter.open.core.framework.GCInternal;
import com.nearme.gamecenter.open.core.model.Configuration;
import com.nearme.gamecenter.open.core.model.NativePrefs;
import com.nearme.gamecenter.open.core.model.OrderedArgList;
import com.nearme.gamecenter.open.core.smallboy.FloatAdView;
import com.nearme.gamecenter.open.core.smallboy.IBoyAction;
import com.nearme.gamecenter.open.core.smallboy.SmallBoyManager;
import com.nearme.gamecenter.open.core.util.ViewUtil;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.Logger;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.open.core.util.ReceiverGameHallHandler;
import com.nearme.gamecenter.open.core.util.ReceiverManager;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.view.BoyClickDialog;
import com.nearme.gamecenter.open.core.dialog.LoadingDialog;
import com.nearme.gamecenter.open.core.view.LoginDialog;
import com.nearme.gamecenter.open.core.view.MyAlertDialog;
import com.nearme.gamecenter.open.core.view.OneKeyCompleteDialog;
import com.nearme.gamecenter.open.core.view.OneKeyDialog;
import com.nearme.gamecenter.open.core.view.QuickLoginDialog;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.UserInfo;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.oauth.util.Constants;
import com.nearme.pay.install.InstallHelper;
import com.oppo.statistics.open.MobileClickAgent;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单例，与游戏中心交互的SDK 包括登陆，支付等功能.
 * 
 */
public class GameCenterSDK {
    /**
     * Action of the broadcast PendingIntent handed to SmsManager; MyMessageReceiver is registered
     * for it before each send so it learns whether the SMS left the device.
     */
    private static final String ACTION_SMS_SENT = "com.nearme.gamecenter.MESSAGE_SUCCESS_ACTION";
    /**
     * Used by getHallServiceIntent as the action of the intent that binds the hall's remote
     * service.
     */
    private static final String AIDL_NAME = "com.nearme.gamecenter.aidl.IRemoteService";
    /**
     * Values placed under onekey_error_type in error messages; showOneKeyReTryDialog picks its
     * text and retry step from them, and ONEKEY_ERROR_TIMEOUT makes the one-key handler go
     * straight to the register screen.
     */
    private static final int ONEKEY_ERROR_REG = 1;
    private static final int ONEKEY_ERROR_REPLACE_TOKEN = 2;
    private static final int ONEKEY_ERROR_COMPLETE_NICKNAME = 3;
    private static final int ONEKEY_ERROR_TIMEOUT = 4;
    private static final boolean needClearTimeOutToken = true;
    private static volatile GameCenterSDK sInstance = null;
    /**
     * 1440 * 60 * 1000 = 86,400,000 ms, one day; isGreetTimeOut compares a cached greeting's age
     * against it.
     */
    private static final int ONE_DAY_TIMEMILLIS = 1440 * 60 * 1000;
    /**
     * Context used for every dialog, preference, broadcast and service call; whatever value it
     * holds at the moment of a call is used, and init and setmCurrentContext overwrite it.
     */
    public static volatile Context mCurrentContext;

    /**
     * Throws a RuntimeException until init has created the instance.
     */
    public static GameCenterSDK getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("GameCenterSDK must be init before call getInstance");
        }
        return sInstance;
    }

    /**
     * GCInternal and the static context are refreshed on every call, but the instance is built
     * only on the first, so settings passed later are not applied to it. The context is assigned
     * before the constructor runs because the constructor reads the package name from it.
     */
    public static void init(GameCenterSettings gameCenterSettings, Context ctx) {
        GCInternal.init(gameCenterSettings, ctx);
        mCurrentContext = ctx;
        if (sInstance == null) {
            sInstance = new GameCenterSDK(gameCenterSettings);
        }
    }

    public static void setmCurrentContext(Context mContext) {
        mCurrentContext = mContext;
    }

    /**
     * Holds the signed-in user's token pair, name, id and the normalized login string;
     * setLoginInfo creates it and logout clears it.
     */
    private class LoginInfo {
        private String username;
        private AccessToken accessToken;
        private String data;
        private String id;

        /**
         * Reads username, id and the oauth token pair from the parsed key=value map; a missing key
         * leaves its field null.
         */
        private LoginInfo(OrderedArgList oa, String data) {
            this.username = oa.getmMapArgs().get(
                    "username");
            this.accessToken = new AccessToken(oa.getmMapArgs().get(
                    "oauth_token"), oa.getmMapArgs().get(
                    "oauth_token_secret"));
            this.data = data;
            this.id = oa.getmMapArgs().get(
                    "id");
        }

        /**
         * Each field is set only when its key exists, so absent keys stay null; the stored data is
         * the JSON's own text, and a parse error is printed and leaves the fields partly filled.
         */
        public LoginInfo(JSONObject json, String data) {
            try {
                if (json.has("oauth_token")
                        && json.has("oauth_token_secret")) {
                    this.accessToken = new AccessToken(json.getString("oauth_token"),
                            json.getString("oauth_token_secret"));
                }
                if (json.has("id")) {
                    this.id = json.getString("id");
                }
                if (json.has("username")) {
                    this.username = json.getString("username");
                }
                this.data = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public AccessToken getAccessToken() {
            return accessToken;
        }

        public String getUsername() {
            return username;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * isCurrentLogin is the gate every account call checks; isLogining blocks a second doLogin
     * while one is running and is cleared by processLoginCallback or setLoginInfo.
     */
    private volatile boolean isCurrentLogin = false;
    private volatile boolean isLogining = false;
    private LoginInfo mLoginInfo = null;
    /**
     * Makes the first greeting and ad run once per instance; nothing in this class sets it back to
     * false.
     */
    private boolean hasFirstShowBoy = false;
    private TextView mAccount;
    private TextView mPassword;
    private TextView mOk;
    private TextView mRegister;
    private LoginDialog mCurLoginDialog;
    private QuickLoginDialog mCurQuickLoginDialog;
    private OneKeyDialog mCurOneKeyDialog;
    private OneKeyCompleteDialog mCurCompleteDialog;
    /**
     * ONE_KEY_TIMEOUT bounds the polling in tryGetOneKeyInfo at 30 s; ONE_KEY_MESSAGE_TIMEOUT is
     * how long sendMessage waits, 8 s, for the SMS sent receipt before opening the register
     * screen.
     */
    private static final int ONE_KEY_TIMEOUT = 30 * 1000;
    private static final int ONE_KEY_MESSAGE_TIMEOUT = 8 * 1000;
    private LoadingDialog mCurLoadingDialog;
    private LoadingDialog mCurCommonLoadingDialog;
    private ApiCallback mCurrentChargeCallback = null;
    private String mCurrentHallVersionName = null;
    private ApiCallback mCurrentLoginCallback = null;
    private String mCurImsi;
    private Handler mCurOneKeyLoadingHandler;
    private Handler mCurOneKeyHandler;
    private Handler mCurMessageHandler;
    private String mOneKeyOpenToken;
    private String mTempResult;
    /**
     * Decremented before each forced SMS attempt in processOneKeyReg; starting at 2, the first
     * attempt leaves 1 and proceeds, the second reaches 0 and opens the register screen instead.
     */
    private int oneKeyRetryTime = 2;
    private boolean hasNewHall = false;
    /**
     * One-key progress flags shared between UI handlers and worker threads, hence volatile:
     * isInputNickName while the nickname dialog is open, hasInputNickName once a valid name was
     * submitted, hasGetAccessToken and hasGetOpenToken once the server tokens arrived,
     * hasCancelInputNickName when the user backed out, and needForceEndOneKey once the 30 s timer
     * fires.
     */
    private volatile boolean isInputNickName = false;
    private volatile boolean hasInputNickName = false;
    private volatile boolean hasCompleteNickName = false;
    private volatile String mCurrentNickName = null;
    private volatile boolean hasGetAccessToken = false;
    private volatile boolean hasGetOpenToken = false;
    private volatile boolean needForceEndOneKey = false;
    private volatile boolean hasCancelInputNickName;
    private volatile boolean hasSendMessage = false;
    private boolean hasCallForceLogin = false;
    /**
     * Static switches that the constructor adjusts from the server model: outside model 2, SMS is
     * not forced and worker threads sleep a few seconds before their requests.
     */
    private static boolean useForceSendMessage = true;
    private static boolean useDelayForDebug = false;
    /**
     * needCheckLocalToken and needCheckHallToken make stored and hall tokens pass checkToken
     * before use; needTokenTimeOutLogout lets a 1005 error request a forced logout;
     * hasBeenTokenTimeOut, once set, skips the hall on later logins and sends visitor registration
     * straight to tryVisitorReg.
     */
    private static boolean needCheckLocalToken = true;
    private static boolean needCheckHallToken = true;
    private static boolean needTokenTimeOutLogout = true;
    private static boolean hasBeenTokenTimeOut = false;
    /**
     * startTime marks the start of the current one-key attempt and messageStartTime the moment the
     * SMS was handed to SmsManager; both only feed log timings.
     */
    private volatile long startTime;
    private volatile long messageStartTime;
    private boolean needForceSendMessage = true;

    private GameCenterSettings mGameCenterSettings;

    /**
     * Returns null when no context is set; every caller checks for that and falls back to a
     * default.
     */
    private SharedPreferences getSharedPreferences() {
        if (mCurrentContext != null) {
            return mCurrentContext.getSharedPreferences(
                    "com.nearme.gamecenter.open", Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * The login string lives in NativePrefs under open.sd_token rather than in SharedPreferences;
     * mNativePrefs must already exist, which the constructor ensures.
     */
    private void saveLoginPre(String data) {
        NativePrefs.Editor editor = mNativePrefs.write();
        editor.putString("open.sd_token", data);
        editor.commit();
    }

    /**
     * Flag read by isUCTimeOut; once true, getTokenByUCOrReg stops trying the uid token swap and
     * goes to visitor registration until removeUCTiemOutTag clears it.
     */
    private void saveUCTiemOutTag() {
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("open.uc_token_timeout", true);
            ed.commit();
        }
    }

    private void saveFirstGreet(String data) {
        saveStringPreByTag("open.first_greet", data);
    }

    private void saveStringPreByTag(String tag, String data) {
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(tag, data);
            ed.commit();
        }
    }

    /**
     * Reads any string from the SDK's private preferences file; null when the key is absent or no
     * context is set.
     */
    public String getStringPreByTag(String tag) {
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            return sp.getString(tag, null);
        }
        return null;
    }

    private void removeFirstGreet() {
        removePreByTag("open.first_greet");
    }

    private void removePreByTag(String tag) {
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            ed.remove(tag);
            ed.commit();
        }
    }

    public void removeUCTiemOutTag() {
        removePreByTag("open.uc_token_timeout");
    }

    /**
     * Returns true when no context is set, so without preferences the uid token swap is treated as
     * timed out and skipped.
     */
    private boolean isUCTimeOut() {
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            return sp.getBoolean("open.uc_token_timeout", false);
        }
        return true;
    }

    /**
     * Deletes the older copy of the login kept under open.data in SharedPreferences.
     */
    public void removeOldLoginPre() {
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            ed.remove("open.data");
            ed.commit();
        }
    }

    /**
     * Builds and loads a NativePrefs lazily when needed so the stored token can be cleared even if
     * the field was not set up yet.
     */
    public void removeLoginPre() {
        if (mNativePrefs != null) {
            mNativePrefs.remove();
        } else {
            mNativePrefs = new NativePrefs(mCurrentContext, "open.sd_token");
            mNativePrefs.reLoad();
            mNativePrefs.remove();
        }
    }

    private String getOldLoginPre() {
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            return sp.getString("open.data", null);
        }
        return null;
    }

    /**
     * Reads the NativePrefs store first; if it is empty or has no open.sd_token value, the older
     * open.data preference is returned once and deleted, and a later setLoginInfo writes it into
     * NativePrefs. Returns null when neither store has a value.
     */
    private String getLoginPre() {
        String pre;
        // Reloaded before every read so values written through another NativePrefs instance, such
        // as the one removeLoginPre may create, are seen.
        mNativePrefs.reLoad();
        if (mNativePrefs.isEmpty()) {
            pre = getOldLoginPre();
            if (pre != null) {
                removeOldLoginPre();
                return pre;
            }
            return null;
        } else {
            NativePrefs.Reader reader = mNativePrefs.read();
            pre = reader.getString("open.sd_token", null);
            reader.complete();
            Util.dout("get login pre from native prefs : " + (pre != null));
            if (pre == null) {
                pre = getOldLoginPre();
                if (pre != null) {
                    removeOldLoginPre();
                    return pre;
                }
            }
            return pre;
        }
    }

    /**
     * Copies the app key and secret into Constants for the network layer before URLProvider.init,
     * then creates the token store and starts the app-code fetch, which also records an app start.
     */
    private GameCenterSDK(GameCenterSettings gameCenterSettings) {
        if (gameCenterSettings == null) {
            throw new RuntimeException("GameCenterSettings can not be null!");
        }
        this.mGameCenterSettings = gameCenterSettings;
        // mCurrentContext is used here before its null check, so it must already be set, as init
        // does before calling this constructor.
        mPackageName = mCurrentContext.getPackageName();
        Constants.APP_KEY = mGameCenterSettings.app_key;
        Constants.APP_SECRET = mGameCenterSettings.app_secret;
        if (mCurrentContext != null) {
            MobileClickAgent.uploadAll(mCurrentContext);
        }
        if (GameCenterSettings.isDebugModel) {
            Constants.DEBUG = true;
        } else {
            Constants.DEBUG = false;
        }
        // The pay code and the SMS and delay switches depend on the server model; only model 2
        // keeps forced SMS sending and no debug delay.
        if (URLProvider.SERVER_MODEL == 2) {
            Configuration.PAY_CODE = "5456925";
        } else {
            Configuration.PAY_CODE = "5208";
            useForceSendMessage = false;
            useDelayForDebug = true;
        }
        URLProvider.init();
        mNativePrefs = new NativePrefs(mCurrentContext, "open.sd_token");
        tryGetAppCode(true);
    }

    /**
     * 创建订单
     * 
     * @param callback
     * @param proInfo
     */
    public void createOrder(final ApiCallback callback, final ProductInfo proInfo) {
        // The handler is created on the calling thread, so the callback later runs there; it is
        // built before the argument checks.
        final Handler myHandler = getCreateOrderHandler(callback);
        if (callback == null || proInfo == null) {
            Logger.error("Api callback or params can not be null!");
            return;
        }
        // Every account call fails at once with code 1002 when no user is signed in.
        if (!isCurrentLogin() || mLoginInfo == null) {
            callback.onFailure(Util.getStringByCode(1002),
                    1002);
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // A blocking request, so it runs on a new thread; the raw reply goes back as
                    // what 1 and getCreateOrderHandler judges success from its order field.
                    String order = AccountAgent.getInstance().requestCreateOrder(
                            mCurrentContext, mLoginInfo.getAccessToken(), proInfo);
                    Bundle b = new Bundle();
                    b.putString("data", order);
                    Message m = getMessage(myHandler, b, 1);
                    m.sendToTarget();
                } catch (NearMeException e) {
                    e.printStackTrace();
                    // Turns the exception into an error code sent as what 0; a 1005 code may also
                    // ask the handler to force a logout.
                    sendErrorMessageToHandler(myHandler, e);
                }
            }
        };
        Thread th = new Thread(r);
        th.start();
    }

    /**
     * Each call builds a new dialog and replaces the stored one, so dismissCommonLoading only
     * reaches the latest.
     */
    private LoadingDialog getCommonLoadingDialog() {
        mCurCommonLoadingDialog = new LoadingDialog(mCurrentContext,
                mCurrentContext.getString(R.string.nmgc_global_handing));
        return mCurCommonLoadingDialog;
    }

    private LoadingDialog getCommonLoadingDialog(String content) {
        mCurCommonLoadingDialog = new LoadingDialog(mCurrentContext, content);
        return mCurCommonLoadingDialog;
    }

    /**
     * Skips building a second dialog while one is already visible.
     */
    private void showCommonLoading() {
        if (mCurCommonLoadingDialog != null && mCurCommonLoadingDialog.isShowing()) {
            return;
        }
        getCommonLoadingDialog().show();
    }

    private void showCommonLoading(String content) {
        if (mCurCommonLoadingDialog != null && mCurCommonLoadingDialog.isShowing()) {
            return;
        }
        getCommonLoadingDialog(content).show();
    }

    private void dismissCommonLoading() {
        if (mCurCommonLoadingDialog != null) {
            mCurCommonLoadingDialog.dismiss();
        }
    }

    /**
     * 检查余额
     * 
     * @param callback
     */
    public void doCheckBalance(ApiCallback callback) {
        // Same pattern as createOrder: checks, optional loading dialog, worker thread, then
        // getCommonHandler passes the raw balance text to onSuccess with code 1001.
        final Handler myHandler = getCommonHandler(callback);
        if (callback == null) {
            Logger.error("Api callback can not be null!");
            return;
        }
        if (!isCurrentLogin() || mLoginInfo == null) {
            callback.onFailure(Util.getStringByCode(1002),
                    1002);
            return;
        }
        // The loading dialog appears only when GameCenterSettings.isNeedShowLoading is set;
        // getCommonHandler dismisses it under the same flag.
        if (GameCenterSettings.isNeedShowLoading) {
            showCommonLoading();
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String balance = AccountAgent.getInstance().getUserBalance(mCurrentContext,
                            mLoginInfo.getAccessToken());
                    Bundle b = new Bundle();
                    b.putString("data", balance);
                    Message m = getMessage(myHandler, b, 1);
                    m.sendToTarget();
                } catch (NearMeException e) {
                    e.printStackTrace();
                    sendErrorMessageToHandler(myHandler, e);
                }
            }
        };
        Thread th = new Thread(r);
        th.start();
    }

    /**
     * 获取当前登陆的用户的信息
     * 
     * @param callback
     */
    public void doGetUserInfo(ApiCallback callback) {
        // Returns the raw user-info text from the server through getCommonHandler; the overload
        // taking an Activity hands the work to GCInternal instead.
        final Handler myHandler = getCommonHandler(callback);
        if (callback == null) {
            Logger.error("Api callback can not be null!");
            return;
        }
        if (!isCurrentLogin() || mLoginInfo == null) {
            callback.onFailure(Util.getStringByCode(1002),
                    1002);
            return;
        }
        if (GameCenterSettings.isNeedShowLoading) {
            showCommonLoading();
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String gcUserInfo = AccountAgent.getInstance().getGCUserInfo(mCurrentContext,
                            mLoginInfo.getAccessToken());
                    Bundle b = new Bundle();
                    b.putString("data", gcUserInfo);
                    Message m = getMessage(myHandler, b, 1);
                    m.sendToTarget();
                } catch (NearMeException e) {
                    e.printStackTrace();
                    sendErrorMessageToHandler(myHandler, e);
                }
            }
        };
        Thread th = new Thread(r);
        th.start();
    }

    /**
     * Delegates entirely to GCInternal, unlike the one-argument overload.
     */
    public void doGetUserInfo(ApiCallback callback, Activity activity) {
        GCInternal.getInstance().doNewGetUesrInfo(callback, activity);
    }

    public void doGetVouchersInfo(ApiCallback callback, String extendInfo, Activity activity) {
        GCInternal.getInstance().doGetVouchersInfo(callback, extendInfo, activity);
    }

    public void doGetMsgCount(ApiCallback callback, Activity activity) {
        GCInternal.getInstance().doGetMsgCount(callback, activity);
    }

    /**
     * 设置用户信息 昵称 头像
     * 
     * @param callback
     */
    public void doModifyUserInfo(ApiCallback callback, final UserInfo userInfo) {
        // Sends the given UserInfo with the current token and passes the server's reply unchanged
        // to onSuccess through getCommonHandler.
        final Handler myHandler = getCommonHandler(callback);
        if (callback == null) {
            Logger.error("Api callback can not be null!");
            return;
        }
        if (!isCurrentLogin() || mLoginInfo == null) {
            callback.onFailure(Util.getStringByCode(1002),
                    1002);
            return;
        }
        if (GameCenterSettings.isNeedShowLoading) {
            showCommonLoading();
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String result = AccountAgent.getInstance().modifyUserInfoByGame(
                            mCurrentContext, mLoginInfo.getAccessToken(), userInfo);
                    Bundle b = new Bundle();
                    b.putString("data", result);
                    Message m = getMessage(myHandler, b, 1);
                    m.sendToTarget();
                } catch (NearMeException e) {
                    e.printStackTrace();
                    sendErrorMessageToHandler(myHandler, e);
                }
            }
        };
        Thread th = new Thread(r);
        th.start();
    }

    /**
     * mHandler receives the hall's answer during doLogin; mStartTime only feeds timing logs.
     */
    private Handler mHandler;
    private long mStartTime;
    private String mPackageName = null;

    /**
     * 登陆接口
     * 
     * @param callback 登陆回调
     */
    public void doLogin(final ApiCallback callback) {
        // The order of checks matters: a null callback or a login in progress is ignored, an
        // existing login reports 2001 as success, and no network reports 1003, all before
        // isLogining is set.
        if (callback == null) {
            Logger.error("Api callback can not be null!");
            return;
        }
        if (isLogining) {
            Logger.error("dologin is logining~~");
            return;
        }
        // Code 2001 falls to the default branch of processLoginCallback, which calls onSuccess
        // because isSuccess is true.
        if (isCurrentLogin) {
            processLoginCallback(callback, 2001, true);
            return;
        }
        if (!getNetWorkStatus()) {
            processLoginCallback(callback, 1003, false);
            return;
        }
        isLogining = true;
        // Runs on the calling thread when the hall worker posts its result; it unbinds first so
        // the connection never outlives the single request.
        mHandler = new Handler() {
            @SuppressWarnings("deprecation")
            @Override
            public void dispatchMessage(Message msg) {
                try {
                    Util.dout("getLoginInfoFromHall handler线程:  " + Thread.currentThread().getId()
                            + ":" + Thread.currentThread().getName());
                    mCurrentContext.unbindService(mServiceConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Message.getData never returns null, so an empty message from a failure path
                // lands in the has_login false branch and falls back to showLogin.
                Bundle b = msg.getData();
                if (b == null) {
                    showLogin(callback);
                    return;
                }
                boolean hasLogin = b.getBoolean("has_login", false);
                if (hasLogin) {
                    String result = b.getString("data");
                    if (result == null) {
                        showLogin(callback);
                        return;
                    }
                    // false because the data came from the hall, so it is not posted back to it.
                    setLoginInfo(result, false);
                    processLoginCallback(callback, 1001, true);
                } else {
                    showLogin(callback);
                }
            }
        };

        Util.dout("doLogin begin~~~");
        long start = System.currentTimeMillis();
        mStartTime = start;
        // Index 0 is the version name and index 1 the version code; a non-numeric code leaves the
        // code at -1.
        String[] hallVersion = Util.getGameVersionName(mCurrentContext,
                "com.nearme.gamecenter");
        String hallVersionName = null;
        int hallVersionCode = -1;
        if (hallVersion != null) {
            try {
                hallVersionName = hallVersion[0];
                hallVersionCode = Integer.valueOf(hallVersion[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Util.dout("getGameVersionName cast : " + (System.currentTimeMillis() - start));
        // The hall is used only when it is installed, its version is not a name containing "1."
        // with a code below 200, and no token timeout has happened. Example: name 1.5 with code
        // 150 is skipped; name 2.0 with code 150 is used; name 3.1.0 with code 150 is skipped too,
        // because contains matches anywhere in the name.
        if (hallVersionName != null && !(hallVersionName.contains("1.") && hallVersionCode < 200)
                && !hasBeenTokenTimeOut) {
            mCurrentHallVersionName = hallVersionName;
            hasNewHall = true;
            showCurLoadindDialog();
            getLoginInfoFromHall(callback);
        } else {
            showLogin(callback);
        }
    }

    /**
     * Ends every login path: clears isLogining and the login loading dialog, then reports. 1001,
     * and any other code with isSuccess true, go to onSuccess and may start the first sprite
     * greeting; 1002, 1003 and 1008 always go to onFailure.
     */
    private void processLoginCallback(ApiCallback callback, int code, boolean isSuccess) {
        isLogining = false;
        dismissCurLoadindDialog();
        switch (code) {
            case 1001:
                callback.onSuccess(Util.getStringByCode(code), code);
                onFirstShowBoy();
                break;
            case 1002:
                callback.onFailure(Util.getStringByCode(code), code);
                break;
            case 1003:
                callback.onFailure(Util.getStringByCode(code), code);
                break;
            case 1008:
                callback.onFailure(Util.getStringByCode(code), code);
                break;
            default:
                if (isSuccess) {
                    callback.onSuccess(Util.getStringByCode(code), code);
                    onFirstShowBoy();
                } else {
                    callback.onFailure(Util.getStringByCode(code), code);
                }
        }

    }

    /**
     * Called from both login success and the first doShowSprite, and proceeds only with a
     * signed-in user and an existing sprite, so whichever of the two happens second triggers the
     * greeting, the caching of the next greeting and the ad, once.
     */
    private void onFirstShowBoy() {
        if (!isCurrentLogin || hasFirstShowBoy || smallBoyManager == null
                || smallBoyManager.getDefaultBoy() == null) {
            return;
        }
        hasFirstShowBoy = true;
        onFirstGreet();
        cacheFirstGreet();
        onFirstAd();
    }

    /**
     * On a worker, fetches the ad data, downloads its icon and picks the window layout from
     * location; the handler then shows it on the creating thread, and any failure simply leaves no
     * ad.
     */
    private void onFirstAd() {
        Handler handler = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
            @Override
            public void onSuccess(Bundle data) {
                try {
                    JSONObject jsonObject = new JSONObject(data.getString("data"));
                    showAd(mAdTempBitmap, jsonObject.getString("adUrl"));
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(Bundle data) {

            }
        });
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = AccountAgent.getInstance().requestGetPushAD(mCurrentContext,
                            getAccessToken());
                    JSONObject jsonObject = new JSONObject(data);
                    String url = jsonObject.getString("adIcon");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    InputStream is = new BufferedInputStream(conn.getInputStream());
                    try {
                        // mAdLayout and mAdTempBitmap are shared fields that showAd and
                        // triggerAdView read later.
                        mAdLayout = ViewUtil
                                .getAdLayout(Integer.parseInt(jsonObject.getString("location")));
                        mAdTempBitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        // finally closes the stream and connection even when parsing the location
                        // or decoding the image throws.
                        is.close();
                        conn.disconnect();
                    }
                    Bundle b = new Bundle();
                    b.putString("data", data);
                    MessageUtil.sendOkToHandler(handler, b);
                } catch (Exception e) {
                    MessageUtil.sendFailToHandler(handler);
                    e.printStackTrace();
                }
            }
        });
        th.start();

    }

    /**
     * Shows the cached greeting if it is less than a day old, otherwise or on bad JSON a random
     * local one; the cache is removed after use, so each cached greeting appears at most once.
     */
    private void onFirstGreet() {
        String remoteGreet = getStringPreByTag("open.first_greet");

        if (remoteGreet != null) {
            try {
                JSONObject jsonObject = new JSONObject(remoteGreet);
                if (isGreetTimeOut(jsonObject.getString("time"))) {
                    smallBoyManager.getDefaultBoy().displayMessage(getRandomFirstGreet());
                } else {
                    smallBoyManager.getDefaultBoy().displayMessage(jsonObject.getString("content"));
                }

            } catch (JSONException e) {
                smallBoyManager.getDefaultBoy().displayMessage(getRandomFirstGreet());
                e.printStackTrace();
            }
            removeFirstGreet();
        } else {
            smallBoyManager.getDefaultBoy().displayMessage(getRandomFirstGreet());
        }
    }

    /**
     * Example: a time stored 90,000,000 ms ago exceeds 86,400,000 and counts as timed out; one
     * stored 3,600,000 ms ago does not.
     */
    private boolean isGreetTimeOut(String time) {
        long old = Long.parseLong(time);
        long elapsed = System.currentTimeMillis() - old;
        if (elapsed > ONE_DAY_TIMEMILLIS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the next greeting in the background and stamps it with the current time so a later
     * onFirstGreet can judge its age.
     */
    private void cacheFirstGreet() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String greet = AccountAgent.getInstance().requestGetGreetMsg(mCurrentContext,
                            getAccessToken());
                    try {
                        JSONObject jsonObject = new JSONObject(greet);
                        jsonObject.put("time", System.currentTimeMillis());
                        saveFirstGreet(jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (NearMeException e) {
                    e.printStackTrace();
                }
            }
        });
        th.start();
    }

    /**
     * 支付接口
     * 
     * @param callback 支付回调
     * @param proInfo 道具的信息
     */
    public void doPayment(final ApiCallback callback, final ProductInfo proInfo) {
        // Unlike the other calls, the payment loading dialog is always shown, and
        // getPaymentHandler always dismisses it.
        final Handler myHandler = getPaymentHandler(callback, proInfo);
        if (callback == null || proInfo == null) {
            Logger.error("Api callback or params can not be null!");
            return;
        }
        if (!isCurrentLogin() || mLoginInfo == null) {
            callback.onFailure(Util.getStringByCode(1002),
                    1002);
            return;
        }
        showCommonLoading(mCurrentContext.getString(R.string.nmgc_global_ispayment));
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    String balance = AccountAgent.getInstance().getUserBalance(mCurrentContext,
                            mLoginInfo.getAccessToken());
                    // If the balance reply is not the expected JSON, the balance stays 0.0, so any
                    // positive price is treated as unaffordable.
                    double userBalance = 0.0;
                    try {
                        JSONObject jsonObject = new JSONObject(balance);
                        userBalance = Double.parseDouble(jsonObject.getString("gameBalance"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String result = "";
                    // Example: amount 2.5 and count 4 cost 10.0; a balance of 8.0 skips the
                    // payment request and sends the localized not-enough text, which
                    // getPaymentHandler turns into opening the charge screen.
                    if (userBalance < proInfo.getAmount() * proInfo.getCount()) {
                        result = mCurrentContext.getString(R.string.nmgc_user_balance_not_enough);
                    } else {
                        result = AccountAgent.getInstance().requestPayment(mCurrentContext,
                                mLoginInfo.getAccessToken(), proInfo);
                    }
                    Bundle b = new Bundle();
                    b.putString("data", result);
                    Message m = getMessage(myHandler, b, 1);
                    m.sendToTarget();
                } catch (NearMeException e) {
                    e.printStackTrace();
                    sendErrorMessageToHandler(myHandler, e);
                }
            }
        };
        Thread th = new Thread(r);
        th.start();
    }

    /**
     * Maps the reply text to a result: ok gives 1001, fail and unknown text give 1004, TYPE_ERROR
     * gives 1006, and the not-enough text opens ChargeActivity without calling back at once.
     */
    private Handler getPaymentHandler(final ApiCallback callback, final ProductInfo proInfo) {
        return new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                int type = msg.what;
                int code;
                String content;
                dismissCommonLoading();
                switch (type) {
                    case 0:
                        Bundle b = msg.getData();
                        code = b.getInt("error_code");
                        content = null;
                        callback.onFailure(Util.getStringByCode(code), code);
                        checkNeedForceReLogin(b);
                        break;
                    case 1:
                        b = msg.getData();
                        content = b.getString("data");
                        if (content.equalsIgnoreCase("ok")) {
                            code = 1001;
                            callback.onSuccess(Util.getStringByCode(code), code);
                        } else if (content.equalsIgnoreCase("fail")) {
                            code = 1004;
                            callback.onFailure(Util.getStringByCode(code), code);
                        } else if (content
                                .equalsIgnoreCase(mCurrentContext
                                        .getString(R.string.nmgc_user_balance_not_enough))) {
                            // The callback is kept so it can be fetched through
                            // getmCurrentChargeCallback; this branch reports nothing itself.
                            mCurrentChargeCallback = callback;
                            Intent it = new Intent(mCurrentContext, ChargeActivity.class);
                            it.putExtra("show_type", 2);
                            it.putExtra("produce_info", proInfo);
                            mCurrentContext.startActivity(it);
                        } else if (content.equalsIgnoreCase("TYPE_ERROR")) {
                            code = 1006;
                            callback.onFailure(Util.getStringByCode(code), code);
                        } else {
                            code = 1004;
                            callback.onFailure(Util.getStringByCode(code), code);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 重新登陆 用于切换帐号
     * 
     * @param callback
     */
    public void doReLogin(ApiCallback callback) {
        // Opens the manual account dialog whatever the current login state; a successful login
        // there replaces the current and stored login.
        if (callback == null) {
            Logger.error("Api callback can not be null!");
            return;
        }
        showSelfLogin(callback, mCurrentContext);
    }

    /**
     * 用于分享消息
     * 
     * @param callback
     * @param params PARAMS的格式必须为xxx=xxx 最后拼接成 param1=xxx&param2=xxx 的格式
     * @param id
     */
    public void doShareInfo(ApiCallback callback, String[] params, String id) {
        final Handler myHandler = getShareHandler(callback);
        if (callback == null) {
            Logger.error("Api callback can not be null!");
            return;
        }
        if (!isCurrentLogin() || mLoginInfo == null) {
            callback.onFailure(Util.getStringByCode(1002),
                    1002);
            return;
        }
        // A null or empty params array fails with 1006 and makes no network call.
        if (params == null || params.length == 0) {
            callback.onFailure(Util.getStringByCode(1006),
                    1006);
        } else {
            // Builds id&param1&param2; example: id 42 with params a=1 and b=2 sends 42&a=1&b=2.
            final StringBuffer sb = new StringBuffer();
            sb.append(id);
            for (int i = 0; i < params.length; i++) {
                sb.append("&");
                sb.append(params[i]);
            }
            if (GameCenterSettings.isNeedShowLoading) {
                showCommonLoading();
            }
            final String content = sb.toString();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        String result = AccountAgent.getInstance().requestShare(mCurrentContext,
                                mLoginInfo.getAccessToken(), content);
                        Bundle b = new Bundle();
                        b.putString("data", result);
                        Message m = getMessage(myHandler, b, 1);
                        m.sendToTarget();
                    } catch (NearMeException e) {
                        e.printStackTrace();
                        sendErrorMessageToHandler(myHandler, e);
                    }
                }
            };
            Thread th = new Thread(r);
            th.start();
        }
    }

    /**
     * 显示充值界面
     * 
     * @param callback
     */
    public void doShowCharge(ApiCallback callback) {
        // When installApk returns false the call ends with no callback at all.
        if (callback == null) {
            Logger.error("Api callback can not be null!");
            return;
        }
        InstallHelper installHelper = new InstallHelper(mCurrentContext);
        if (!installHelper.installApk()) {
            return;
        }
        if (isCurrentLogin() && mLoginInfo != null) {
            mCurrentChargeCallback = callback;
            Intent it = new Intent(mCurrentContext, ChargeActivity.class);
            it.putExtra("show_type", 1);
            mCurrentContext.startActivity(it);
        } else {
            callback.onFailure(Util.getStringByCode(1002),
                    1002);
        }
    }

    /**
     * Same as doShowCharge, but also passes callbackUrl to ChargeActivity.
     */
    public void doShowCharge(ApiCallback callback, String callbackUrl) {
        if (callback == null) {
            Logger.error("Api callback can not be null!");
            return;
        }
        InstallHelper installHelper = new InstallHelper(mCurrentContext);
        if (!installHelper.installApk()) {
            return;
        }
        if (isCurrentLogin() && mLoginInfo != null) {
            mCurrentChargeCallback = callback;
            Intent it = new Intent(mCurrentContext, ChargeActivity.class);
            it.putExtra("callback_url", callbackUrl);
            it.putExtra("show_type", 1);
            mCurrentContext.startActivity(it);
        } else {
            callback.onFailure(Util.getStringByCode(1002),
                    1002);
        }
    }

    /**
     * 显示讨论区
     */
    public void doShowForum() {
        // Needs a login; opens the forum through a custom-scheme link keyed by the app key, and
        // offers to download the hall when it is missing, too old, or the link cannot be opened.
        if (isCurrentLogin() && mLoginInfo != null) {
            if (!hasNewHall) {
                if (!checkHasNewHall()) {
                    showGCDownload();
                    return;
                }
            }
            try {
                Uri uri = Uri.parse("nearmegamecenter://forum?forumId="
                        + mGameCenterSettings.app_key);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                mCurrentContext.startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
                showGCDownload();
            }
        } else {
            Util.makeToast(mCurrentContext.getString(R.string.nmgc_not_login), mCurrentContext);
        }
    }

    /**
     * Two-button alert: the left button opens the download page in a browser with the device model
     * as a query, the right one only closes.
     */
    private void showGCDownload() {
        final MyAlertDialog ad = new MyAlertDialog(mCurrentContext,
                mCurrentContext.getString(R.string.nmgc_download_gamecenter),
                MyAlertDialog.TYPE_ALERT_TWO);
        ad.show();
        TextView mLeft = (TextView) ad.findViewById(R.id.nmgc_alert_left);
        mLeft.setText(mCurrentContext.getString(R.string.nmgc_download_now));
        TextView mRight = (TextView) ad.findViewById(R.id.nmgc_alert_right);
        mRight.setText(mCurrentContext.getString(R.string.nmgc_global_cancel));
        View.OnClickListener ocl = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.nmgc_alert_left) {
                    ad.dismiss();
                    Uri uri = Uri.parse(URLProvider.URL_FORUM + "?model=" + Build.MODEL);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addCategory(Intent.CATEGORY_BROWSABLE);
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    mCurrentContext.startActivity(it);
                } else if (v.getId() == R.id.nmgc_alert_right) {
                    ad.dismiss();
                }
            }
        };
        mLeft.setOnClickListener(ocl);
        mRight.setOnClickListener(ocl);
    }

    /**
     * 显示游戏中心
     */
    public void doShowGameCenter() {
        // Without a usable hall the game list opens in WebActivity; otherwise the hall is
        // launched, and a missing package or null launch intent leads to the not-installed toast.
        if (!hasNewHall) {
            if (!checkHasNewHall()) {
                goToGames(mCurrentContext);
                return;
            }
        }
        try {
            Intent it = mCurrentContext.getPackageManager().getLaunchIntentForPackage(
                    "com.nearme.gamecenter");
            mCurrentContext.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
            Util.makeToast(mCurrentContext.getString(R.string.nmgc_not_install_gamecenter),
                    mCurrentContext);
        }
    }

    /**
     * Uses the application context so the display lookup does not depend on an Activity.
     */
    @SuppressWarnings("deprecation")
    private Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * 获取屏幕宽度
     * 
     * @param context
     * @return 宽度(单位:像素)
     */
    public int getScreenWidth(Context context) {
        // Raw display width in pixels from the deprecated Display getter.
        return getDisplay(context).getWidth();
    }

    /**
     * 获取屏幕高度
     * 
     * @param context
     * @return 高度(单位:像素)
     */
    public int getScreenHeight(Context context) {
        return getDisplay(context).getHeight();
    }

    /**
     * Created on the first doShowSprite and kept for the life of the instance; its default sprite
     * is what greetings and the ad attach to.
     */
    private SmallBoyManager smallBoyManager;
    private IBoyAction mDefaultBoyAction;

    /**
     * 显示小精灵
     * 
     * @param activity
     */
    public void doShowSprite(final Activity activity) {
        // A fresh action object is built on each call; a click opens the sprite menu and the end
        // of a drag saves the position.
        mDefaultBoyAction = new IBoyAction() {

            @Override
            public void onMove() {

            }

            @Override
            public void onClose() {

            }

            @Override
            public void onClick() {
                showBoyDialog(activity);
            }

            @Override
            public void onMoveEnd() {
                saveBoyPosition();
            }
        };
        // onFirstShowBoy is tried only on first creation; if no user is signed in yet it returns,
        // and the login success path triggers it later.
        if (smallBoyManager == null) {
            smallBoyManager = new SmallBoyManager();
            smallBoyManager.showDefaultBoy(activity, mDefaultBoyAction);
            onFirstShowBoy();
        } else {
            smallBoyManager.showDefaultBoy(activity, mDefaultBoyAction);
        }
        // Re-adds the ad view if one was already loaded, keeping it in step with the sprite.
        triggerAdView(true);
    }

    /**
     * Does nothing until both the ad view and its layout exist.
     */
    private void triggerAdView(boolean show) {
        if (mFloatAdView != null && mAdLayout != null) {
            if (show) {
                ViewUtil.addViewToTop(mCurrentContext, mFloatAdView, mAdLayout);
            } else {
                ViewUtil.removeViewInTop(mCurrentContext, mFloatAdView);
            }
        }
    }

    private boolean isShowBoyDialog = false;

    /**
     * isShowBoyDialog prevents stacking menus; the sprite is hidden while the menu is open and
     * shown again with an animation when it closes.
     */
    private void showBoyDialog(final Activity activity) {
        if (isShowBoyDialog) {
            return;
        }
        isShowBoyDialog = true;
        smallBoyManager.getDefaultBoy().getRootView().setVisibility(View.GONE);
        BoyClickDialog boyClickDialog = new BoyClickDialog(activity);
        boyClickDialog.show();
        boyClickDialog.initView(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 前往游戏
                if (v.getId() == R.id.nmgc_boy_click_dialog_button1) {
                    goToGames(activity);
                }
                // 前往活动
                else if (v.getId() == R.id.nmgc_boy_click_dialog_button2) {
                    // The activity and profile pages need a signed-in user; the games page does
                    // not.
                    if (!isCurrentLogin) {
                        Util.makeToast(mCurrentContext.getString(R.string.nmgc_not_login),
                                mCurrentContext);
                    } else {
                        goToActive(activity);
                    }
                }
                // 前往个人设置
                else if (v.getId() == R.id.nmgc_boy_click_dialog_button3) {
                    if (!isCurrentLogin) {
                        Util.makeToast(mCurrentContext.getString(R.string.nmgc_not_login),
                                mCurrentContext);
                    } else {
                        goProfileSetting(activity);
                    }
                }
            }
        });
        boyClickDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isShowBoyDialog = false;
                smallBoyManager.getDefaultBoy().getRootView().setVisibility(View.VISIBLE);
                smallBoyManager.getDefaultBoy().showAnimation();
            }
        });
    }

    /**
     * 跳转到设置界面
     * 
     * @param activity
     */
    private void goProfileSetting(Activity activity) {
        Intent it = new Intent(activity, ProfileSettingActivity.class);
        activity.startActivity(it);
    }

    /**
     * 跳转到游戏列表界面
     * 
     * @param activity
     */
    private void goToGames(Context activity) {
        // Opens the full game list inside WebActivity with client=true in the query.
        Intent it = new Intent(activity, WebActivity.class);
        it.putExtra("url", URLProvider.URL_GC_ALL_GAME + "?client=true");
        activity.startActivity(it);
    }

    /**
     * 跳转到活动中心
     * 
     * @param activity
     */
    private void goToActive(Context activity) {
        // Passes WebActivity.getWebNeedLoginInfo as the param query value of the activity-center
        // URL.
        Intent it = new Intent(activity, WebActivity.class);
        it.putExtra("url", URLProvider.URL_GC_ACTIVE_CENTER + "?param="
                + WebActivity.getWebNeedLoginInfo());
        activity.startActivity(it);
    }

    /**
     * Menu of three items: index 0 opens profile settings, 1 a game list page, and 2 an action
     * list page with the current token in its query.
     */
    private void showTestDialog(final Activity activity) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(R.string.nmgc_global_youxitang).setItems(
                R.array.select_dialog_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent it = new Intent(activity, ProfileSettingActivity.class);
                                activity.startActivity(it);
                                break;
                            case 1:
                                it = new Intent(activity, WebActivity.class);
                                it.putExtra("url",
                                        "http://gamecenter.example:8080/gcwebsite/PublishGameList?client=true");
                                activity.startActivity(it);
                                break;
                            case 2:
                                it = new Intent(activity, WebActivity.class);
                                it.putExtra(
                                        "url",
                                        "http://gamecenter.example:8080/gcwebsite/get_action_list?param="
                                                + (GameCenterSDK.getInstance().getAccessToken().getToken()));
                                activity.startActivity(it);
                                break;
                        }
                    }
                });
        Dialog dialog = b.create();
        dialog.show();
    }

    /**
     * 关闭小精灵
     */
    public void doDismissSprite(Activity activity) {
        // Saves the position before removing the sprite so the next show can use it, and hides the
        // ad along with it.
        if (smallBoyManager != null) {
            saveBoyPosition();
            smallBoyManager.dimissDefaultBoy(activity);
        }
        triggerAdView(false);
    }

    /**
     * Stored as x;y; example: x 10 and y 200 are saved as 10;200 under open.boy_position.
     */
    private void saveBoyPosition() {
        if (smallBoyManager == null || smallBoyManager.getDefaultBoy() == null) {
            return;
        }
        WindowManager.LayoutParams params = smallBoyManager.getDefaultBoy().getWindowLayoutParams();
        if (params != null) {
            String boyPosition = params.x + ";" + params.y;
            saveStringPreByTag("open.boy_position", boyPosition);
        }
    }

    /**
     * 显示小精灵设置
     * 
     * @param ac
     */
    public void doShowProfileSetting(Activity ac) {
        Intent it = new Intent(ac, ProfileSettingActivity.class);
        ac.startActivity(it);

    }

    /**
     * mFloatAdView is built once in showAd and dropped by clearAdView; mAdLayout and mAdTempBitmap
     * are filled by the worker in onFirstAd.
     */
    private FloatAdView mFloatAdView;
    private WindowManager.LayoutParams mAdLayout;
    private Bitmap mAdTempBitmap;

    /**
     * Needs the sprite manager, a layout and a bitmap; builds and adds the view only when none
     * exists, so a second ad while one is showing is ignored. The image is taken from
     * mAdTempBitmap, which onFirstAd also passes in as bitmap.
     */
    private void showAd(final Bitmap bitmap, final String url) {
        if (smallBoyManager == null) {
            return;
        }
        if (mAdLayout == null) {
            return;
        }
        if (bitmap == null) {
            return;
        }
        if (mFloatAdView == null) {
            LayoutInflater inflater = LayoutInflater.from(mCurrentContext);
            mFloatAdView = (FloatAdView) inflater.inflate(R.layout.nmgc_adview, null);
            ImageView view = (ImageView) mFloatAdView.findViewById(R.id.nmgc_ad_image);
            if (mAdTempBitmap == null || view == null) {
                mFloatAdView = null;
                return;
            }
            view.setImageBitmap(mAdTempBitmap);
            mFloatAdView.setCallback(new IBoyAction() {

                @Override
                public void onMove() {
                }

                @Override
                public void onClose() {
                    // Closing or clicking removes the view and clears the layout, so triggerAdView
                    // will not add it again.
                    clearAdView();
                }

                @Override
                public void onClick() {
                    clearAdView();
                    Intent it = new Intent(mCurrentContext, WebActivity.class);
                    it.putExtra("url", url);
                    mCurrentContext.startActivity(it);
                }

                @Override
                public void onMoveEnd() {
                }
            });
            ViewUtil.addViewToTop(mCurrentContext, mFloatAdView, mAdLayout);
        }
    }

    private void clearAdView() {
        ViewUtil.removeViewInTop(mCurrentContext, mFloatAdView);
        mFloatAdView = null;
        mAdLayout = null;
    }

    /**
     * Separate connections for the login query and the force-login post so each can be unbound on
     * its own.
     */
    private ServiceConnection mServiceConnection;
    private ServiceConnection mPostServiceConnection;

    /**
     * Same version test as doLogin; on success it also records the version name and sets
     * hasNewHall so later calls skip the lookup. Returns false when the hall is absent, its code
     * is not numeric, or its version is too old.
     */
    private boolean checkHasNewHall() {
        String[] hallVersion = Util.getGameVersionName(mCurrentContext,
                "com.nearme.gamecenter");
        String hallVersionName = null;
        int hallVersionCode = -1;
        if (hallVersion != null) {
            try {
                hallVersionName = hallVersion[0];
                hallVersionCode = Integer.valueOf(hallVersion[1]);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (hallVersionName != null
                    && !(hallVersionName.contains("1.") && hallVersionCode < 200)) {
                mCurrentHallVersionName = hallVersionName;
                hasNewHall = true;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Used by the read and modify calls: what 0 reports the error code and may force a logout;
     * what 1 passes the raw server text to onSuccess with 1001; any other what is ignored.
     */
    private Handler getCommonHandler(final ApiCallback callback) {
        return new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                int type = msg.what;
                int code;
                String content;
                if (GameCenterSettings.isNeedShowLoading) {
                    dismissCommonLoading();
                }
                switch (type) {
                    case 0:
                        Bundle b = msg.getData();
                        code = b.getInt("error_code");
                        content = null;
                        callback.onFailure(Util.getStringByCode(code), code);
                        checkNeedForceReLogin(b);
                        break;
                    case 1:
                        b = msg.getData();
                        content = b.getString("data");
                        callback.onSuccess(content, 1001);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Success needs a JSON reply with an order field other than fail; a missing field, bad JSON or
     * fail all report 1004. No loading dialog is involved here.
     */
    private Handler getCreateOrderHandler(final ApiCallback callback) {
        return new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                int type = msg.what;
                int code;
                String content;
                switch (type) {
                    case 0:
                        Bundle b = msg.getData();
                        code = b.getInt("error_code");
                        content = null;
                        callback.onFailure(Util.getStringByCode(code), code);
                        checkNeedForceReLogin(b);
                        break;
                    case 1:
                        b = msg.getData();
                        content = b.getString("data");
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            String order = jsonObject.getString("order");
                            if (!order.equalsIgnoreCase("fail")) {
                                callback.onSuccess(content, 1001);
                            } else {
                                code = 1004;
                                callback.onFailure(Util.getStringByCode(code), code);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            code = 1004;
                            callback.onFailure(Util.getStringByCode(code), code);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Binds the hall's remote service; once connected, a worker asks for its login, verifies the
     * token if enabled, and posts a message to mHandler, which unbinds and chooses between
     * setLoginInfo and showLogin. Every failure path posts an empty message so mHandler always
     * runs.
     */
    private void getLoginInfoFromHall(final ApiCallback callback) {
        Util.dout("getLoginInfoFromHall~~~~ ");
        // start is captured by the worker for the debug timing log.
        long start = System.currentTimeMillis();
        mServiceConnection = new ServiceConnection() {
            private IRemoteService mRemoteService;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mRemoteService = IRemoteService.Stub.asInterface(service);
                // onServiceConnected runs on the main thread and the remote request blocks, so it
                // runs on a new thread.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Util.dout("onServiceConnected线程 "
                                    + Thread.currentThread().getId() + ":"
                                    + Thread.currentThread().getName());
                            StringBuilder sb = new StringBuilder();
                            sb.append("sdk_request_login");
                            sb.append("?");
                            sb.append("appKey=").append(mGameCenterSettings.app_key);
                            sb.append("&");
                            sb.append("sdkVersion=").append("1.2");

                            // The request is a query-style string:
                            // sdk_request_login?appKey=<key>&sdkVersion=1.2.
                            String result = mRemoteService.request(sb.toString());
                            if (!TextUtils.isEmpty(result)) {
                                if (GameCenterSettings.isDebugModel) {
                                    Util.dout("get login info from hall success : " + result);
                                    Util.dout("get login cast : "
                                            + (System.currentTimeMillis() - start));
                                }
                                OrderedArgList oa = new OrderedArgList(result);
                                AccessToken accessToken = new AccessToken(
                                        oa.getmMapArgs()
                                                .get("oauth_token"),
                                        oa.getmMapArgs()
                                                .get("oauth_token_secret"));
                                // Boolean.valueOf yields false for a missing value or anything
                                // other than true.
                                boolean hasLogin = Boolean.valueOf(oa.getmMapArgs().get(
                                        "has_login"));
                                // A token the server rejects with 1005 turns hasLogin false; other
                                // check errors keep it true.
                                if (hasLogin && needCheckHallToken) {
                                    hasLogin = checkToken(accessToken);
                                }
                                Bundle b = new Bundle();
                                // data and has_login go in only on success; an empty bundle makes
                                // mHandler fall back to local login.
                                if (hasLogin) {
                                    b.putString("data", result);
                                    b.putBoolean("has_login", hasLogin);
                                }
                                // mHandler must already be set, which doLogin does before calling
                                // this method.
                                Message m = mHandler.obtainMessage();
                                m.setData(b);
                                m.sendToTarget();
                                Util.dout("aidl callback time case : "
                                        + (System.currentTimeMillis() - mStartTime));
                            } else {
                                Logger.error("request hall null !");
                                mHandler.obtainMessage().sendToTarget();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("onServiceConnected Exception : " + e.getMessage());
                            mHandler.obtainMessage().sendToTarget();
                        }
                    }
                });
                th.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug("onServiceDisconnected");
            }

        };
        if (mCurrentContext != null) {
            boolean success = mCurrentContext.bindService(getHallServiceIntent(),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
            // The unbind may throw when nothing was bound, so its error is ignored.
            if (!success) {
                Log.e("GameCenterSDK", "getLoginInfoFromHall bindService error");
                try {
                    mCurrentContext.unbindService(mServiceConnection);
                } catch (Exception e2) {
                }
                mHandler.obtainMessage().sendToTarget();
                return;
            }
        }
    }

    /**
     * Caches the server's system id under open.appcode, and a stored positive value skips the
     * network. When needRecordAppStart is true, appStart runs after the attempt in either case, so
     * the start is recorded even if the fetch fails.
     */
    public void tryGetAppCode(final boolean needRecordAppStart) {
        int code = -1;
        final SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            code = sp.getInt("open.appcode", -1);
        }
        if (code <= 0) {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LogUtil.i("NearMeOauth", "获取system_id线程启动 " + Thread.currentThread().getId()
                                + ":" + Thread.currentThread().getName());
                        String result = AccountAgent.getInstance().getParam(mCurrentContext);
                        int get_code = -1;
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            get_code = jsonObject.getInt("sysId");
                        } catch (Exception e) {
                            e.printStackTrace();
                            get_code = -1;
                        }
                        // Only positive ids are stored, so a bad or missing sysId leads to another
                        // fetch next time.
                        if (get_code > 0) {
                            LogUtil.i("NearMeOauth", "###### get system code from net : " + get_code);
                            SharedPreferences.Editor ed = sp.edit();
                            ed.putInt("open.appcode", get_code);
                            ed.commit();
                        }
                    } catch (NearMeException e) {
                        e.printStackTrace();
                    } finally {
                        if (needRecordAppStart) {
                            appStart();
                        }
                    }
                }
            });
            th.start();
        } else if (needRecordAppStart) {
            appStart();
        }
    }

    /**
     * Blocks on the network, so callers run it on worker threads. Only a 1005 error counts as an
     * invalid token; any other failure, such as a network error, is treated as valid so the saved
     * login is still used.
     */
    public boolean checkToken(AccessToken at) {
        try {
            AccountAgent.getInstance().checkToken(mCurrentContext, at);
            Util.dout("get login info, token 验证成功 ");
            return true;
        } catch (NearMeException e) {
            e.printStackTrace();
            Util.dout("get login info, token 验证失败 " + e.getMessage());
            int error = e.changeCauseToCode();
            if (error == 1005) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Reports the app start with the stored user id, or null when no login is stored or its id is
     * empty.
     */
    private void appStart() {
        String data = getLoginPre();
        if (data != null) {
            OrderedArgList oa = new OrderedArgList(data);
            String id = oa.getmMapArgs().get(
                    "id");
            if (!TextUtils.isEmpty(id)) {
                AnalyticUtil.onAppStart(mCurrentContext, id);
            } else {
                AnalyticUtil.onAppStart(mCurrentContext, null);
            }
        } else {
            AnalyticUtil.onAppStart(mCurrentContext, null);
        }
    }

    public ApiCallback getmCurrentChargeCallback() {
        return this.mCurrentChargeCallback;
    }

    public String getmCurrentHallVersionName() {
        return mCurrentHallVersionName;
    }

    public ApiCallback getmCurrentLoginCallback() {
        return mCurrentLoginCallback;
    }

    /**
     * Fills a pooled message of the handler with the bundle and what code; the caller still has to
     * send it.
     */
    private Message getMessage(Handler handler, Bundle b, int what) {
        Message m = handler.obtainMessage();
        m.setData(b);
        m.what = what;
        return m;
    }

    public GameCenterSettings getmGameCenterSettings() {
        return mGameCenterSettings;
    }

    public LoginInfo getmLoginInfo() {
        return mLoginInfo;
    }

    public String getmPackageName() {
        return mPackageName;
    }

    /**
     * A share succeeds only when the reply contains RequestResult with resultCode 1001; anything
     * else, including bad JSON, fails with 1004.
     */
    private Handler getShareHandler(final ApiCallback callback) {
        return new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                int type = msg.what;
                String content;
                int code;
                if (GameCenterSettings.isNeedShowLoading) {
                    dismissCommonLoading();
                }
                switch (type) {
                    case 0:
                        Bundle b = msg.getData();
                        code = b.getInt("error_code");
                        content = null;
                        callback.onFailure(Util.getStringByCode(code), code);
                        checkNeedForceReLogin(b);
                        break;
                    case 1:
                        b = msg.getData();
                        content = b.getString("data");
                        if (content.contains("RequestResult")) {
                            try {
                                JSONObject base = new JSONObject(content);
                                JSONObject jsonObject = base.getJSONObject("RequestResult");
                                int resultCode = jsonObject.getInt("resultCode");
                                if (resultCode == 1001) {
                                    code = 1001;
                                } else {
                                    code = 1004;
                                }
                            } catch (Exception e) {
                                code = 1004;
                            }
                        } else {
                            code = 1004;
                        }
                        if (code == 1001) {
                            callback.onSuccess(Util.getStringByCode(code), code);
                        } else {
                            callback.onFailure(Util.getStringByCode(code), code);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public boolean isCurrentLogin() {
        return isCurrentLogin;
    }

    /**
     * Clears the in-memory login only; stored tokens are removed separately in
     * checkNeedForceReLogin.
     */
    private void logout() {
        if (isCurrentLogin) {
            isCurrentLogin = false;
            mLoginInfo = null;
        } else {
            mLoginInfo = null;
        }
    }

    /**
     * Tells the hall about a login made in this SDK without waiting for an answer: the reply is
     * ignored, and the unbind runs through a handler on the calling thread once the request ends
     * or throws.
     */
    private void postInfoToHall(final String data) {
        Handler unbindHandler = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                try {
                    mCurrentContext.unbindService(mPostServiceConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mPostServiceConnection = new ServiceConnection() {
            private IRemoteService mRemoteService;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mRemoteService = IRemoteService.Stub.asInterface(service);
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            StringBuilder sb = new StringBuilder();
                            sb.append("plugin_force_login");
                            sb.append("?");
                            sb.append("appKey=").append(mGameCenterSettings.app_key);
                            sb.append("&");
                            sb.append("sdkVersion=").append("2.0");
                            sb.append("&");
                            // data is the normalized login string from setLoginInfo, appended as
                            // extra key=value pairs after appKey and sdkVersion=2.0.
                            sb.append(data);
                            mRemoteService.request(sb.toString());
                            unbindHandler.obtainMessage().sendToTarget();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("onServiceConnected Exception : " + e.getMessage());
                            unbindHandler.obtainMessage().sendToTarget();
                        }
                    }
                });
                th.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug("onServiceDisconnected");
            }

        };
        if (mCurrentContext != null) {
            boolean success = mCurrentContext.bindService(getHallServiceIntent(),
                    mPostServiceConnection, Context.BIND_AUTO_CREATE);
            if (!success) {
                Log.e("GameCenterSDK", "postInfoToHall bindService error");
                try {
                    mCurrentContext.unbindService(mPostServiceConnection);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Setting the package makes the intent explicit, which Android requires for bindService on
     * recent releases.
     */
    private Intent getHallServiceIntent() {
        Intent intent = new Intent(AIDL_NAME);
        intent.setPackage("com.nearme.gamecenter");
        return intent;
    }

    private ReceiverManager receiverManager = null;

    /**
     * Needs receiverManager from setHandlerFromGameHall; otherwise it only logs.
     */
    private void registerLoginReceiver() {
        if (receiverManager == null) {
            Logger.error("receiverManager is null !! please setHandlerFromGameHall first..");
            return;
        }
        receiverManager.registerResultReceiver();

    }

    /**
     * Broadcasts the login-request action; any failure is only logged.
     */
    private void sendBroadcastForRequestLoginInfo() {
        try {
            Intent i = new Intent("com.nearme.gamecenter.open.action.sdk_request_login");
            mCurrentContext.sendBroadcast(i);
        } catch (Exception e) {
            Logger.error("sendBroadcastForRequestLoginInfo exception msg:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Static so worker threads can call it with any handler; error 1005 adds need_force_logout
     * when needTokenTimeOutLogout is on, which checkNeedForceReLogin acts on. It goes through
     * getInstance, so init must have run.
     */
    public static void sendErrorMessageToHandler(Handler myHandler, NearMeException e) {
        int error = e.changeCauseToCode();
        Bundle b = new Bundle();
        b.putInt("error_code", error);
        if (error == 1005) {
            Util.dout("error : " + error + "remove self token~~~");
            if (needTokenTimeOutLogout) {
                b.putBoolean("need_force_logout", true);
            }
        }
        Message m = GameCenterSDK.getInstance().getMessage(myHandler, b, 0);
        m.sendToTarget();
    }

    private ReceiverGameHallHandler receiverHandler = null;

    /**
     * receiverManager is created even when selfHandler is null, so registerLoginReceiver can still
     * run, only without a result handler.
     */
    private void setHandlerFromGameHall(ApiCallback selfHandler) {
        receiverManager = new ReceiverManager(mCurrentContext);
        if (selfHandler == null) {
            Logger.error("setHandlerFromGameHall, Handler is null.. please check again.. ");
            return;
        }
        receiverHandler = new ReceiverGameHallHandler(selfHandler);
        receiverManager.setResultHandler(receiverHandler);
    }

    /**
     * The one place where a login becomes current: normalizes the data, optionally posts it to the
     * hall, sets the in-memory login, saves it and notifies GCInternal's account manager.
     * hasCallForceLogin is reset so a later token timeout can notify the game again.
     */
    public void setLoginInfo(String data, boolean needCallhall) {
        hasCallForceLogin = false;
        OrderedArgList oa = new OrderedArgList(data);
        // A user_id value replaces username after URL-decoding; example: user_id=Tom%20A gives
        // username Tom A.
        if (oa.getmMapArgs().containsKey("user_id")) {
            oa.getmMapArgs().put("username", URLDecoder.decode(oa.getmMapArgs().get("user_id")));
        }
        // Drops every other key; only the four fields written by mapToSaveString are posted, kept
        // and saved.
        data = mapToSaveString(oa.getmMapArgs());
        if (needCallhall) {
            postInfoToHall(data);
        }
        mLoginInfo = new LoginInfo(oa, data);
        // isLogining is cleared here too, because some paths report success without going through
        // processLoginCallback.
        isCurrentLogin = true;
        isLogining = false;
        saveLoginPre(data);
        GCInternal.getInstance().getAccountManager().getLoginFromUCOrOther(new Handler(), data, false);
    }

    /**
     * Example: token t, secret s, username Tom and id 9 give
     * oauth_token=t&oauth_token_secret=s&username=Tom&id=9; a missing key is written as the text
     * null.
     */
    private String mapToSaveString(Map<String, String> map) {
        return "oauth_token" + "=" + map.get("oauth_token")
                + "&" + "oauth_token_secret" + "="
                + map.get("oauth_token_secret") + "&" + "username" + "="
                + map.get("username") + "&" + "id" + "=" + map.get("id");
    }

    private void sendOkToCallback(ApiCallback callback) {
        callback.onSuccess(Util.getStringByCode(1001),
                1001);
    }

    /**
     * Second login layer after the hall: a stored login is verified on a worker and reused;
     * without a usable one, the uid token swap or visitor registration is tried.
     */
    private void showLogin(final ApiCallback callback) {
        final String data = getLoginPre();
        if (data != null) {
            if (needCheckLocalToken) {
                showCurLoadindDialog();
                final Handler hd = new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        Bundle b = msg.getData();
                        if (b != null) {
                            boolean success = b.getBoolean("result");
                            if (success) {
                                // true so a login restored from storage is posted to the hall as
                                // well.
                                setLoginInfo(data, true);
                                processLoginCallback(callback, 1001, true);
                                Util.dout("get self login info cast : "
                                        + (System.currentTimeMillis() - mStartTime));
                            } else {
                                getTokenByUCOrReg(callback);
                            }
                        } else {
                            getTokenByUCOrReg(callback);
                        }
                    }
                };
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        OrderedArgList oa = new OrderedArgList(data);
                        AccessToken accessToken = new AccessToken(
                                oa.getmMapArgs()
                                        .get("oauth_token"),
                                oa.getmMapArgs()
                                        .get("oauth_token_secret"));
                        Bundle b = new Bundle();
                        b.putBoolean("result", checkToken(accessToken));
                        Message m = hd.obtainMessage();
                        m.setData(b);
                        m.sendToTarget();
                    }
                };
                runARunnable(r);
            } else {
                setLoginInfo(data, true);
                processLoginCallback(callback, 1001, true);
            }
        } else {
            getTokenByUCOrReg(callback);
        }
    }

    private void runARunnable(Runnable r) {
        Thread th = new Thread(r);
        th.start();
    }

    /**
     * Swaps the device uid for a token unless there is none or the timeout flag is set, in which
     * case visitor registration runs directly; a failed swap also falls back to visitor
     * registration.
     */
    private void getTokenByUCOrReg(final ApiCallback callback) {
        Util.dout("showLogin cast : " + (System.currentTimeMillis() - mStartTime));
        final Handler h = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                int type = msg.what;
                String content;
                switch (type) {
                    case 0:
                        // what 0 from processToken means the swap failed for any reason.
                        processVisitorReg(callback);
                        break;
                    case 1:
                        Bundle b = msg.getData();
                        content = b.getString("data");
                        Intent it = new Intent();
                        it.putExtra("data", content);
                        it.putExtra("at", b.getString("at"));
                        // Stored so the login callback can be reached through
                        // getmCurrentLoginCallback.
                        mCurrentLoginCallback = callback;
                        setLoginInfo(b.getString("at"), true);
                        processLoginCallback(callback, 1001, true);
                        break;
                }
            }
        };
        String uid = Util.getUid(mCurrentContext);
        boolean isUCTimeOut = isUCTimeOut();
        if (uid == null || isUCTimeOut) {
            processVisitorReg(callback);
        } else {
            showCurLoadindDialog();
            processToken(h, uid, false, true);
        }
    }

    /**
     * One-key flow: without a SIM, or when the SMS cannot be sent, the one-key dialog is shown
     * instead. With a SIM, the receiver is registered before sending so the sent receipt is
     * caught, the nickname dialog opens at once, and polling starts right away if an SMS already
     * went out earlier.
     */
    private void processOneKey(ApiCallback callback) {
        mCurrentLoginCallback = callback;
        String imsi = Util.getPhoneImsi(mCurrentContext);
        boolean hasSim = !TextUtils.isEmpty(imsi);
        if (!hasSim) {
            AnalyticUtil.onUserAction(mCurrentContext, 1000074);
            showOneKeyLogin(callback, false);
        } else {
            mCurImsi = imsi;
            if (!getNetWorkStatus()) {
                int code = 1003;
                callback.onFailure(Util.getStringByCode(code), code);
                return;
            }
            // Keeps the original start time when retrying after an SMS already went out.
            if (!hasSendMessage) {
                startTime = System.currentTimeMillis();
            }
            IntentFilter mFilter = new IntentFilter(ACTION_SMS_SENT);
            mCurrentContext.registerReceiver(messageReceiver, mFilter);
            boolean isSendMsg = false;
            // When SMS is not forced or was already sent, the flow proceeds as if sent; in the
            // non-forced case completeOneKeyReg sends it later through delaySendMessage.
            if (!hasSendMessage && useForceSendMessage) {
                isSendMsg = sendMessage(imsi);
            } else {
                isSendMsg = true;
            }
            if (isSendMsg) {
                mCurLoadingDialog = new LoadingDialog(mCurrentContext,
                        mCurrentContext.getString(R.string.nmgc_reg_isreg));
                mCurLoadingDialog.show();
                mCurLoadingDialog.dismiss();
                // Only updates the loading text, sent as what 1 by processToken.
                mCurOneKeyLoadingHandler = new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                if (mCurLoadingDialog != null) {
                                    TextView tv = (TextView) mCurLoadingDialog
                                            .findViewById(R.id.nmgc_loading_txt);
                                    String content = msg.getData().getString("content");
                                    if (!TextUtils.isEmpty(content) && tv != null) {
                                        tv.setText(content);
                                    }
                                }
                                break;
                        }
                    }
                };
                mCurOneKeyHandler = getNewOneKeyHander(callback);
                mCurLoadingDialog.setCancelable(false);
                OneKeyDialog okd = new OneKeyDialog(mCurrentContext);
                mCurOneKeyDialog = okd;
                completeOneKeyReg(callback, null, null);
                if (hasSendMessage) {
                    tryGetOneKeyInfo(imsi, mCurOneKeyHandler);
                }
            } else {
                AnalyticUtil.onUserAction(mCurrentContext, 1000074);
                mCurrentContext.unregisterReceiver(messageReceiver);
                showOneKeyLogin(callback, false);
            }
        }
    }

    /**
     * An IMEI of "0" goes straight to the manual login dialog; after a token timeout a visitor
     * account is made silently; otherwise the user is asked for a nickname first.
     */
    private void processVisitorReg(ApiCallback callback) {
        if (Util.getPhoneImei(mCurrentContext).equals("0")) {
            dismissCurLoadindDialog();
            showSelfLogin(callback, mCurrentContext);
        } else {
            if (hasBeenTokenTimeOut) {
                showCurLoadindDialog();
                tryVisitorReg(callback, false);
            } else {
                dismissCurLoadindDialog();
                showInputNickname(callback);
            }
        }
    }

    private void dismissCurLoadindDialog() {
        if (mCurLoadingDialog != null) {
            mCurLoadingDialog.dismiss();
        }
    }

    /**
     * Reuses a visible dialog; otherwise builds a new non-cancelable one and stores it, replacing
     * any hidden earlier dialog.
     */
    private void showCurLoadindDialog() {
        if (mCurLoadingDialog != null && mCurLoadingDialog.isShowing()) {
            return;
        }
        mCurLoadingDialog = new LoadingDialog(mCurrentContext,
                mCurrentContext.getString(R.string.nmgc_global_islogin));
        mCurLoadingDialog.setCancelable(false);
        mCurLoadingDialog.show();
    }

    /**
     * Back registers a visitor without a nickname; OK validates the name and registers a visitor
     * with it, after which completeNickName sets the name.
     */
    private void showInputNickname(final ApiCallback callback) {
        mCurCompleteDialog = new OneKeyCompleteDialog(mCurrentContext);
        mCurCompleteDialog.setmBackPressCallback(new OneKeyCompleteDialog.BackPressCallback() {

            @Override
            public void onBackPressed() {
                isInputNickName = false;
                hasCancelInputNickName = true;
                showCurLoadindDialog();
                tryVisitorReg(callback, false);
            }
        });
        mCurCompleteDialog.show();
        final ImageView mDelete = (ImageView) mCurCompleteDialog
                .findViewById(R.id.nmgc_onekey_complete_delete);
        final EditText mInput = (EditText) mCurCompleteDialog
                .findViewById(R.id.nmgc_onekey_complete_input);
        // Prefilled with a random name; the delete button swaps the text for another random name.
        mInput.getText().append(getRandomName());
        final TextView mOK = (TextView) mCurCompleteDialog
                .findViewById(R.id.nmgc_onekey_complete_ok);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.nmgc_onekey_complete_delete) {
                    mInput.setText("");
                    mInput.getText().append(getRandomName());
                } else if (v.getId() == R.id.nmgc_onekey_complete_ok) {
                    String name = mInput.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        Util.makeToast(mCurrentContext
                                .getString(R.string.nmgc_onekey_complete_nickname_not_empty),
                                mCurrentContext);
                        return;
                    }
                    boolean isValid = Util.inputValidName(name);
                    if (!isValid) {
                        Util.makeToast(mCurrentContext
                                .getString(R.string.nmgc_reg_input_nickname_error),
                                mCurrentContext);
                        return;
                    }
                    // A name that looks like a phone number is rejected.
                    isValid = Util.isPhoneNumber(name);
                    if (isValid) {
                        Util.makeToast(mCurrentContext
                                .getString(R.string.nmgc_reg_input_nickname_not_11number),
                                mCurrentContext);
                        return;
                    }
                    if (!getNetWorkStatus()) {
                        Util.makeToast(mCurrentContext.getString(R.string.nmgc_onekey_net_error),
                                mCurrentContext);
                        return;
                    }
                    mCurCompleteDialog.dismiss();
                    mCurrentNickName = name;
                    hasInputNickName = true;
                    showCurLoadindDialog();
                    tryVisitorReg(callback, true);
                }
            }
        };
        mDelete.setOnClickListener(onClickListener);
        mOK.setOnClickListener(onClickListener);

    }

    /**
     * Joins one random surname and one random given name from the resource arrays; returns an
     * empty string if the arrays cannot be read.
     */
    private String getRandomName() {
        try {
            String[] xing = mCurrentContext.getResources().getStringArray(R.array.nmgc_name_xing);
            String[] ming = mCurrentContext.getResources().getStringArray(R.array.nmgc_name_ming);
            String randomName = xing[new Random().nextInt(xing.length)]
                    + ming[new Random().nextInt(ming.length)];
            xing = null;
            ming = null;
            return randomName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null when the greeting array cannot be read.
     */
    private String getRandomFirstGreet() {
        try {
            String[] greets = mCurrentContext.getResources().getStringArray(
                    R.array.nmgc_first_greets);
            String greet = greets[new Random().nextInt(greets.length)];
            greets = null;
            return greet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers a visitor on a worker; on success the reply goes into mTempResult, and the login
     * is set at once or after the nickname is set. Failure reports 1003.
     */
    private void tryVisitorReg(final ApiCallback callback, final boolean needCompleteNickName) {
        AnalyticUtil.onUserAction(mCurrentContext, 1000100);
        final Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
            @Override
            public void onSuccess(Bundle data) {
                AnalyticUtil.onUserAction(mCurrentContext, 1000101);
                mTempResult = data.getString("result");
                LogUtil.i("NearMeOauth", "##游客登录成功");
                // With a nickname pending, the login is made current only once completeNickName's
                // handler runs, from mTempResult.
                if (needCompleteNickName) {
                    completeNickName(callback);
                } else {
                    if (mCurLoadingDialog != null) {
                        mCurLoadingDialog.dismiss();
                    }
                    setLoginInfo(mTempResult, true);
                    processLoginCallback(callback, 1001, true);
                }
            }

            @Override
            public void onFailure(Bundle data) {
                AnalyticUtil.onUserAction(mCurrentContext, 1000102);
                if (mCurLoadingDialog != null) {
                    mCurLoadingDialog.dismiss();
                }
                processLoginCallback(callback, 1003, false);
            }
        });
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.i("NearMeOauth", "##开始游客登录");
                    if (useDelayForDebug) {
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e2) {

                        }
                    }
                    String result = AccountAgent.getInstance().visitorReg(mCurrentContext);
                    Bundle b = new Bundle();
                    b.putString("result", result);
                    MessageUtil.sendOkToHandler(h, b);
                } catch (NearMeException e) {
                    e.printStackTrace();
                    LogUtil.i("NearMeOauth", "##游客登录失败:" + e.getMessage());
                    MessageUtil.sendFailToHandler(h);
                }
            }
        };
        runARunnable(r);
    }

    /**
     * Swaps uid for an access token on a worker and posts what 1 with at and need_complete, or
     * what 0 with error_code and ONEKEY_ERROR_REPLACE_TOKEN. isFromUC decides whether a 1005 error
     * sets the timeout flag that makes getTokenByUCOrReg skip this path later.
     */
    private void processToken(final Handler h, final String uid, final boolean needComplete,
            final boolean isFromUC) {
        // If a one-key flow set its loading handler, tells it to switch the dialog text to the
        // logging-in message.
        if (mCurOneKeyLoadingHandler != null) {
            Message m = mCurOneKeyLoadingHandler.obtainMessage();
            m.what = 1;
            Bundle b = new Bundle();
            b.putString("content", mCurrentContext.getString(R.string.nmgc_global_islogin));
            m.setData(b);
            m.sendToTarget();
        }
        LogUtil.i("NearMeOauth", "##开始换Token, updateToken");
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (useDelayForDebug) {
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    String at = AccountAgent.getInstance().updateToken(mCurrentContext, uid);
                    LogUtil.i("NearMeOauth", "##获取AcessToken成功");
                    Bundle b = new Bundle();
                    b.putString("at", at);
                    b.putBoolean("need_complete", needComplete);
                    Message m = getMessage(h, b, 1);
                    m.sendToTarget();
                } catch (NearMeException e) {
                    e.printStackTrace();
                    int error = e.changeCauseToCode();
                    if (isFromUC && error == 1005) {
                        Util.dout("error : " + e.statusCode + " saveUCTiemOutTag~~~");
                        saveUCTiemOutTag();
                    }
                    Bundle b = new Bundle();
                    b.putInt("error_code", error);
                    b.putInt("onekey_error_type", ONEKEY_ERROR_REPLACE_TOKEN);
                    Message m = getMessage(h, b, 0);
                    m.sendToTarget();
                }
            }
        });
        th.start();
    }

    /**
     * No active network counts as offline; otherwise the active network's availability is
     * returned.
     */
    private boolean getNetWorkStatus() {
        boolean netSataus = true;
        ConnectivityManager connectManager = (ConnectivityManager) mCurrentContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectManager.getActiveNetworkInfo();
        if (info != null) {
            netSataus = connectManager.getActiveNetworkInfo().isAvailable();
        } else {
            netSataus = false;
        }
        return netSataus;
    }

    public void dismissCurrentLoginDialog() {
        if (mCurLoginDialog != null) {
            mCurLoginDialog.dismiss();
        }
    }

    /**
     * Null unless a login is held and isCurrentLogin is true.
     */
    public AccessToken getAccessToken() {
        if (mLoginInfo != null && isCurrentLogin) {
            return mLoginInfo.getAccessToken();
        } else {
            return null;
        }
    }

    /**
     * The button resumes from the furthest step reached: with a SIM, the nickname step, the token
     * swap with the saved open token, or a fresh registration; without one, RegisterActivity. The
     * other button opens the manual login dialog, and back reports 1008.
     */
    private void showOneKeyLogin(final ApiCallback callback, final boolean hasSim) {
        final String imsi = Util.getPhoneImsi(mCurrentContext);
        mCurrentLoginCallback = callback;
        OneKeyDialog okd = new OneKeyDialog(mCurrentContext);
        mCurOneKeyDialog = okd;
        okd.setmBackPressCallback(new OneKeyDialog.BackPressCallback() {
            @Override
            public void onBackPressed() {
                int code = 1008;
                callback.onFailure(Util.getStringByCode(code), code);
            }
        });
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.nmgc_onekey_button) {
                    if (hasSim) {
                        if (hasGetAccessToken) {
                            if (hasInputNickName) {
                                completeNickName(callback);
                            } else {
                                if (mCurOneKeyHandler != null && mOneKeyOpenToken != null) {
                                    processToken(mCurOneKeyHandler, mOneKeyOpenToken, true, false);
                                } else {
                                    processOneKeyReg(callback, imsi);
                                }
                            }
                        } else if (hasGetOpenToken) {
                            if (mCurOneKeyHandler != null && mOneKeyOpenToken != null) {
                                processToken(mCurOneKeyHandler, mOneKeyOpenToken, true, false);
                            } else {
                                processOneKeyReg(callback, imsi);
                            }
                        } else {
                            processOneKeyReg(callback, imsi);
                        }
                    } else {
                        mCurOneKeyDialog.dismiss();
                        if (mCurrentContext != null) {
                            showReg(true);
                        }
                    }
                } else if (v.getId() == R.id.nmgc_onekey_other) {
                    mCurOneKeyDialog.dismiss();
                    showSelfLogin(callback, mCurrentContext);
                }
            }
        };
        okd.show();
        TextView mOK = (TextView) okd.findViewById(R.id.nmgc_onekey_button);
        TextView mOther = (TextView) okd.findViewById(R.id.nmgc_onekey_other);
        mOK.setOnClickListener(mOnClickListener);
        mOther.setOnClickListener(mOnClickListener);
        if (hasSim) {
            mOK.setText(R.string.nmgc_onekey_login);
        } else {
            mOK.setText(R.string.nmgc_onekey_lg);
        }
    }

    /**
     * Passes the entered nickname along only after one was submitted.
     */
    private void showReg(boolean needCallback) {
        Intent it = new Intent(mCurrentContext, RegisterActivity.class);
        it.putExtra("need_callback", needCallback);
        if (hasInputNickName) {
            it.putExtra("nickname", mCurrentNickName);
        }
        mCurrentContext.startActivity(it);
    }

    /**
     * Nickname dialog shown alongside the one-key network steps; isInputNickName prevents a second
     * copy and is cleared when it closes. Whether the token or the name comes first, the second
     * event calls completeNickName: the OK button does when the token is already there, and the
     * one-key handler does when the name is already set.
     */
    private void completeOneKeyReg(final ApiCallback callback, final String at,
            final String username) {
        if (isInputNickName) {
            return;
        }
        isInputNickName = true;
        boolean isNotLogin = false;
        if (at == null || username == null) {
            isNotLogin = true;
        }
        mCurCompleteDialog = new OneKeyCompleteDialog(mCurrentContext);
        mCurCompleteDialog.setmBackPressCallback(new OneKeyCompleteDialog.BackPressCallback() {

            @Override
            public void onBackPressed() {
                isInputNickName = false;
                // Backing out after the token arrived still counts as a login, 1001; before that
                // it reports 1008 and hasCancelInputNickName makes the handlers ignore later
                // results.
                if (hasGetAccessToken) {
                    int code = 1001;
                    callback.onSuccess(Util.getStringByCode(code), code);
                } else {
                    hasCancelInputNickName = true;
                    int code = 1008;
                    callback.onFailure(Util.getStringByCode(code), code);
                }
                if (mCurLoadingDialog != null) {
                    mCurLoadingDialog.dismiss();
                }
            }
        });
        mCurCompleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isInputNickName = false;
            }
        });
        mCurCompleteDialog.show();
        final ImageView mDelete = (ImageView) mCurCompleteDialog
                .findViewById(R.id.nmgc_onekey_complete_delete);
        final EditText mInput = (EditText) mCurCompleteDialog
                .findViewById(R.id.nmgc_onekey_complete_input);
        final TextView mOK = (TextView) mCurCompleteDialog
                .findViewById(R.id.nmgc_onekey_complete_ok);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.nmgc_onekey_complete_delete) {
                    mInput.setText("");
                } else if (v.getId() == R.id.nmgc_onekey_complete_ok) {
                    String name = mInput.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        Util.makeToast(mCurrentContext
                                .getString(R.string.nmgc_onekey_complete_nickname_not_empty),
                                mCurrentContext);
                        return;
                    }
                    boolean isValid = Util.inputValidName(name);
                    if (!isValid) {
                        Util.makeToast(mCurrentContext
                                .getString(R.string.nmgc_reg_input_nickname_error),
                                mCurrentContext);
                        return;
                    }
                    isValid = Util.isPhoneNumber(name);
                    if (isValid) {
                        Util.makeToast(mCurrentContext
                                .getString(R.string.nmgc_reg_input_nickname_not_11number),
                                mCurrentContext);
                        return;
                    }
                    if (!getNetWorkStatus()) {
                        Util.makeToast(mCurrentContext.getString(R.string.nmgc_onekey_net_error),
                                mCurrentContext);
                        return;
                    }
                    mCurCompleteDialog.dismiss();
                    mCurrentNickName = name;
                    isInputNickName = false;
                    hasInputNickName = true;
                    mCurLoadingDialog.show();
                    if (hasGetAccessToken) {
                        completeNickName(callback);
                    }
                }
            }
        };
        mDelete.setOnClickListener(onClickListener);
        // With a known username the field is prefilled with its URL-decoded form.
        if (isNotLogin) {
            mInput.getText().append("");
        } else {
            mInput.getText().append(URLDecoder.decode(username));
        }
        mOK.setOnClickListener(onClickListener);
        // In non-forced mode the SMS is sent only now, after the server check in delaySendMessage.
        if (!hasSendMessage && !useForceSendMessage) {
            delaySendMessage();
        }
    }

    /**
     * Asks the server whether this IMSI is already registered: 1001 swaps its token, 2001 sends
     * the SMS, any other result opens the register screen, and an exception posts a timeout error
     * to the one-key handler.
     */
    private void delaySendMessage() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject j = new JSONObject();
                    j.put("imsi", mCurImsi);
                    j.put("appKey", "gamecenter");
                    LogUtil.i("NearMeOauth", "##请求是否注册过 (未发短信)~~~");
                    String data = AccountAgent.getInstance().oneKeyReg(mCurrentContext, j.toString());
                    JSONObject json = new JSONObject(data);
                    String result = null;
                    if (json.has("result")) {
                        result = json.getString("result");
                    } else if (json.has("resultCode")) {
                        result = json.getString("resultCode");
                    }
                    // result stays null when neither key is present, and the resulting exception
                    // reaches the catch below.
                    if (result.equals("1001")) {
                        LogUtil.i("NearMeOauth", "##请求返回: 1001, 注册过");
                        String token = json.getString("token");
                        processToken(mCurOneKeyHandler, token, true, false);
                    } else if (result.equals("2001")) {
                        LogUtil.i("NearMeOauth", "##请求返回: 2001, 未注册过");
                        sendMessage(mCurImsi);
                    } else {
                        if (mCurLoadingDialog != null) {
                            mCurLoadingDialog.dismiss();
                        }
                        if (mCurCompleteDialog != null) {
                            mCurCompleteDialog.dismiss();
                        }
                        showReg(true);
                    }
                } catch (Exception e) {
                    AnalyticUtil.onUserAction(mCurrentContext, 1000077);
                    LogUtil.i("NearMeOauth", "##测试是否注册过请求异常:" + e.getMessage());
                    e.printStackTrace();
                    Message message = mCurOneKeyHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("onekey_error_type", ONEKEY_ERROR_TIMEOUT);
                    message.setData(b);
                    message.what = 0;
                    message.sendToTarget();
                }
            }
        });
        th.start();
    }

    /**
     * Sets mCurrentNickName on the server with the current token, or one built from mTempResult
     * when none is current. The handler sets the login from mTempResult and reports 1001 whether
     * or not the nickname call worked; a failure only adds a toast.
     */
    private void completeNickName(final ApiCallback callback) {
        LogUtil.i("NearMeOauth", "##开始设置昵称");
        final Handler handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                if (mCurLoadingDialog != null) {
                    mCurLoadingDialog.dismiss();
                }
                setLoginInfo(mTempResult, true);
                int type = msg.what;
                switch (type) {
                    case 0:
                        Util.makeToast(mCurrentContext
                                .getString(R.string.nmgc_onekey_complete_setnicknamefailure),
                                mCurrentContext);
                        processLoginCallback(callback, 1001, true);
                        break;
                    case 1:
                        processLoginCallback(callback, 1001, true);
                        break;
                }
            }
        };
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (useDelayForDebug) {
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    AccessToken at = getAccessToken();
                    if (at == null) {
                        at = new AccessToken(mTempResult);
                    }
                    String gcUserInfo = AccountAgent.getInstance().setUserNickName(mCurrentContext,
                            at, mCurrentNickName);
                    Bundle b = new Bundle();
                    b.putString("data", gcUserInfo);
                    Message m = getMessage(handler, b, 1);
                    m.sendToTarget();
                    LogUtil.i("NearMeOauth", "##设置昵称成功");
                } catch (NearMeException e) {
                    e.printStackTrace();
                    LogUtil.i("NearMeOauth", "##设置昵称失败:" + e.getMessage());
                    int error = e.changeCauseToCode();
                    Bundle b = new Bundle();
                    b.putInt("error_code", error);
                    b.putInt("onekey_error_type", ONEKEY_ERROR_COMPLETE_NICKNAME);
                    Message m = getMessage(handler, b, 0);
                    m.sendToTarget();
                }
            }
        };
        Thread th = new Thread(r);
        th.start();
    }

    /**
     * Handler for the main one-key path. Errors are ignored once the user cancelled the nickname;
     * a timeout closes the dialogs and opens the register screen; other errors offer a retry. A
     * token makes the login current at once, then the flow either finishes or waits for the
     * nickname.
     */
    private Handler getNewOneKeyHander(final ApiCallback callback) {
        return new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case 0:// 错误
                        if (hasCancelInputNickName) {
                            return;
                        }
                        int error = msg.getData().getInt("onekey_error_type");
                        if (error == ONEKEY_ERROR_TIMEOUT) {
                            mCurLoadingDialog.dismiss();
                            mCurCompleteDialog.dismiss();
                            showReg(true);
                        } else {
                            showOneKeyReTryDialog(callback, error);
                        }
                        break;
                    case 1:// token返回
                        hasGetAccessToken = true;
                        String at = msg.getData().getString("at");
                        setLoginInfo(at, true);
                        boolean needComplete = msg.getData().getBoolean("need_complete");
                        if (!needComplete) {
                            mCurLoadingDialog.dismiss();
                            mCurOneKeyDialog.dismiss();
                            sendOkToCallback(callback);
                        } else {
                            if (isInputNickName) {
                                return;
                            }
                            if (hasCancelInputNickName) {
                                return;
                            }
                            if (hasInputNickName) {
                                completeNickName(callback);
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * Retry repeats the failed step: polling for ONEKEY_ERROR_REG, the token swap with the saved
     * open token for ONEKEY_ERROR_REPLACE_TOKEN, and only the dialog change for other types.
     * Cancel reports 1008 in every case.
     */
    private void showOneKeyReTryDialog(final ApiCallback callback, final int type) {
        String content = null;
        if (type == ONEKEY_ERROR_REG) {
            content = mCurrentContext.getString(R.string.nmgc_reg_regerror);
        } else if (type == ONEKEY_ERROR_REPLACE_TOKEN) {
            content = mCurrentContext.getString(R.string.nmgc_onekey_lg_error);
        } else {
            content = mCurrentContext.getString(R.string.nmgc_reg_regerror);
        }
        final MyAlertDialog ad = new MyAlertDialog(mCurrentContext, content,
                MyAlertDialog.TYPE_ALERT_TWO);
        ad.setCancelable(false);
        ad.show();
        final TextView mAlertLeftBtn = (TextView) ad.findViewById(R.id.nmgc_alert_left);
        mAlertLeftBtn.setText(mCurrentContext.getString(R.string.nmgc_global_retry));
        final TextView mAlertRightBtn = (TextView) ad.findViewById(R.id.nmgc_alert_right);
        mAlertRightBtn.setText(mCurrentContext.getString(R.string.nmgc_global_cancel));
        TextView mAlertTitle = (TextView) ad.findViewById(R.id.nmgc_alert_title);
        if (type == ONEKEY_ERROR_REPLACE_TOKEN) {
            mAlertTitle.setText(mCurrentContext.getString(R.string.nmgc_reg_lg_failure));
        } else {
            mAlertTitle.setText(mCurrentContext.getString(R.string.nmgc_reg_regfailure));
        }
        mAlertLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                // The loading dialog comes back only if the nickname dialog is not open, so the
                // two do not overlap.
                if (!isInputNickName) {
                    mCurLoadingDialog.show();
                } else {
                    mCurLoadingDialog.dismiss();
                }
                if (type == ONEKEY_ERROR_REG) {
                    tryGetOneKeyInfo(mCurImsi, mCurOneKeyHandler);
                } else if (type == ONEKEY_ERROR_REPLACE_TOKEN) {
                    processToken(mCurOneKeyHandler, mOneKeyOpenToken, true, false);
                }
            }
        });
        mAlertRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                if (mCurLoadingDialog != null) {
                    mCurLoadingDialog.dismiss();
                }
                if (!isInputNickName) {
                    int code = 1008;
                    callback.onFailure(Util.getStringByCode(code), code);
                } else {
                    if (mCurCompleteDialog != null) {
                        mCurCompleteDialog.dismiss();
                    }
                    int code = 1008;
                    callback.onFailure(Util.getStringByCode(code), code);
                }
            }
        });
    }

    /**
     * Older one-key path: shows a loading dialog, then either forces an SMS, limited by
     * oneKeyRetryTime, or asks the server first. Its handler can also open the nickname dialog
     * prefilled with the returned username.
     */
    @Deprecated
    private void processOneKeyReg(final ApiCallback callback, final String imsi) {
        mCurImsi = imsi;
        final Handler requestHanlder = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case 0:// 错误
                        mCurLoadingDialog.dismiss();
                        if (mCurCompleteDialog != null) {
                            mCurCompleteDialog.dismiss();
                        }
                        Util.makeToast(
                                mCurrentContext.getString(R.string.nmgc_onekey_reg_retry),
                                mCurrentContext);
                        break;
                    case 1:// token返回
                        hasGetAccessToken = true;
                        String at = msg.getData().getString("at");
                        setLoginInfo(at, true);
                        boolean needComplete = msg.getData().getBoolean("need_complete");
                        if (!needComplete) {
                            mCurLoadingDialog.dismiss();
                            mCurOneKeyDialog.dismiss();
                            sendOkToCallback(callback);
                        } else {
                            if (isInputNickName) {
                                return;
                            }
                            // A user who backed out of the nickname dialog still gets a finished
                            // login, without a nickname.
                            if (hasCancelInputNickName) {
                                mCurLoadingDialog.dismiss();
                                if (mCurCompleteDialog != null) {
                                    mCurCompleteDialog.dismiss();
                                }
                                mCurOneKeyDialog.dismiss();
                                sendOkToCallback(callback);
                                break;
                            }
                            if (hasInputNickName) {
                                completeNickName(callback);
                            } else {
                                mCurLoadingDialog.dismiss();
                                String username = msg.getData().getString("username");
                                completeOneKeyReg(callback, at, username);
                            }
                        }
                        break;
                }
            }
        };
        mCurOneKeyHandler = requestHanlder;
        mCurOneKeyLoadingHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case 0:// 错误
                        mCurLoadingDialog.dismiss();
                        completeOneKeyReg(callback, null, null);
                        break;
                    case 1:
                        if (mCurLoadingDialog != null && mCurLoadingDialog.isShowing()) {
                            TextView tv = (TextView) mCurLoadingDialog
                                    .findViewById(R.id.nmgc_loading_txt);
                            String content = msg.getData().getString("content");
                            if (!TextUtils.isEmpty(content)) {
                                tv.setText(content);
                            }
                        }
                        break;
                }
            }
        };
        mCurLoadingDialog = new LoadingDialog(mCurrentContext,
                mCurrentContext.getString(R.string.nmgc_reg_readyreg));
        mCurLoadingDialog.show();
        mCurLoadingDialog.setCancelable(false);
        // With needForceSendMessage true, each call spends one of oneKeyRetryTime's attempts and
        // sends the SMS directly; the server check below runs only when it is false.
        if (needForceSendMessage) {
            oneKeyRetryTime--;
            if (oneKeyRetryTime <= 0) {
                mCurLoadingDialog.dismiss();
                mCurOneKeyDialog.dismiss();
                showReg(true);
                return;
            }
            startTime = System.currentTimeMillis();
            IntentFilter mFilter = new IntentFilter(ACTION_SMS_SENT);
            mCurrentContext.registerReceiver(messageReceiver, mFilter);
            mCurOneKeyHandler = requestHanlder;
            boolean isSendMsg = sendMessage(imsi);
            if (!isSendMsg) {
                mCurrentContext.unregisterReceiver(messageReceiver);
                mCurLoadingDialog.dismiss();
                mCurOneKeyDialog.dismiss();
                showReg(true);
            }
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject j = new JSONObject();
                    j.put("imsi", imsi);
                    j.put("appKey", "gamecenter");
                    startTime = System.currentTimeMillis();
                    LogUtil.i("NearMeOauth", "##第一次请求开始~~~");
                    String data = AccountAgent.getInstance().oneKeyReg(mCurrentContext, j.toString());
                    JSONObject json = new JSONObject(data);
                    String result = null;
                    if (json.has("result")) {
                        result = json.getString("result");
                    } else if (json.has("resultCode")) {
                        result = json.getString("resultCode");
                    }
                    if (result.equals("1001")) {
                        LogUtil.i("NearMeOauth", "##第一次请求: 1001, 注册过, 耗时:"
                                + (System.currentTimeMillis() - startTime) / 1000 + "s");
                        String token = json.getString("token");
                        // false for need_complete: an already registered IMSI finishes without the
                        // nickname step.
                        processToken(requestHanlder, token, false, false);
                    } else if (result.equals("2001")) {
                        LogUtil.i("NearMeOauth", "##第一次请求: 2001, 未注册, 耗时:"
                                + (System.currentTimeMillis() - startTime) / 1000 + "s"
                                + ",开始发短信");
                        IntentFilter mFilter = new IntentFilter(ACTION_SMS_SENT);
                        mCurrentContext.registerReceiver(messageReceiver, mFilter);
                        mCurOneKeyHandler = requestHanlder;
                        boolean isSendMsg = sendMessage(imsi);
                        if (!isSendMsg) {
                            mCurrentContext.unregisterReceiver(messageReceiver);
                            mCurLoadingDialog.dismiss();
                            mCurOneKeyDialog.dismiss();
                            showReg(true);
                        }
                    } else {
                        mCurLoadingDialog.dismiss();
                        mCurOneKeyDialog.dismiss();
                        showReg(true);
                    }
                } catch (NearMeException e) {
                    e.printStackTrace();
                    int errorcode = e.changeCauseToCode();
                    Message m = requestHanlder.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("error_code", errorcode);
                    m.what = 0;
                    m.setData(b);
                    m.sendToTarget();
                } catch (JSONException e) {
                    mCurLoadingDialog.dismiss();
                    mCurOneKeyDialog.dismiss();
                    showReg(true);
                }
            }
        });
        t.start();
    }

    /**
     * One receiver instance serves every send; it is registered before each send and unregistered
     * on the first result, on failure, or by the message timer.
     */
    private MyMessageReceiver messageReceiver = new MyMessageReceiver();

    private class MyMessageReceiver extends BroadcastReceiver {

        /**
         * Shared with the message timer so the register screen opens at most once per send;
         * sendMessage resets it.
         */
        private boolean hasShowReg = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // getResultCode carries the send result that SmsManager sets when it fires the
                // PendingIntent.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        AnalyticUtil.onUserAction(mCurrentContext, 1000076);
                        hasSendMessage = true;
                        LogUtil.i("NearMeOauth", "##短信发送成功,收到回执,耗时: "
                                + (System.currentTimeMillis() - messageStartTime) / 1000 + "s");
                        mCurrentContext.unregisterReceiver(messageReceiver);
                        // A sent SMS starts polling the server for the registration it triggers.
                        tryGetOneKeyInfo(mCurImsi, mCurOneKeyHandler);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        if (hasShowReg) {
                            return;
                        }
                        hasShowReg = true;
                        mCurrentContext.unregisterReceiver(messageReceiver);
                        AnalyticUtil.onUserAction(mCurrentContext, 1000075);
                        LogUtil.i("NearMeOauth", "##短信发送失败,收到回执,耗时: "
                                + (System.currentTimeMillis() - messageStartTime) / 1000 + "s");
                        if (mCurLoadingDialog != null) {
                            mCurLoadingDialog.dismiss();
                        }
                        if (mCurCompleteDialog != null) {
                            mCurCompleteDialog.dismiss();
                        }
                        showReg(true);
                        break;
                }
            } catch (Exception e) {
                // Any exception only unregisters the receiver; unregistering twice throws, so that
                // error is ignored.
                e.getStackTrace();
                try {
                    mCurrentContext.unregisterReceiver(messageReceiver);
                } catch (Exception e2) {
                }
                return;
            }
        }

        public boolean hasShowReg() {
            return hasShowReg;
        }

        public void setHasShowReg(boolean b) {
            hasShowReg = b;
        }
    }

    /**
     * Polls the one-key registration up to ten times, 2 s apart, until the 30 s timer fires. A
     * 1001 reply stores the open token and swaps it; a timer stop or any exception posts
     * ONEKEY_ERROR_TIMEOUT; ten replies without 1001 post ONEKEY_ERROR_REG.
     */
    private void tryGetOneKeyInfo(final String imsi, final Handler handler) {
        startOneKeyEndTimer();
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                String resultData = null;
                JSONObject json;
                String result;
                String token;
                int i = 0;
                for (; i < 10; i++) {
                    try {
                        if (i == 0) {
                            if (useDelayForDebug) {
                                Thread.sleep(4000);
                            }
                        }
                        JSONObject j = new JSONObject();
                        j.put("imsi", imsi);
                        j.put("appKey", "gamecenter");
                        // Checked at the start of each attempt, so a request in flight finishes
                        // before the timeout is noticed.
                        if (needForceEndOneKey) {
                            AnalyticUtil.onUserAction(mCurrentContext, 1000077);
                            LogUtil.i("NearMeOauth", "##第" + (i + 1) + "次请求, time out, 强制退出.");
                            Message message = handler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putInt("onekey_error_type", ONEKEY_ERROR_TIMEOUT);
                            message.setData(b);
                            message.what = 0;
                            message.sendToTarget();
                        } else {
                            LogUtil.i("NearMeOauth", "##第"
                                    + (System.currentTimeMillis() - startTime) / 1000 + "s开始第"
                                    + (i + 1) + "次请求");
                            resultData = AccountAgent.getInstance().oneKeyReg(mCurrentContext,
                                    j.toString());
                            json = new JSONObject(resultData);
                            result = null;
                            if (json.has("result")) {
                                result = json.getString("result");
                            } else if (json.has("resultCode")) {
                                result = json.getString("resultCode");
                            }
                            if (result.equals("1001")) {
                                AnalyticUtil.onUserAction(mCurrentContext, 1000078);
                                LogUtil.i("NearMeOauth", "##注册成功, 使用时间:"
                                        + (System.currentTimeMillis() - startTime) / 1000 + "s");
                                token = json.getString("token");
                                mOneKeyOpenToken = token;
                                hasGetOpenToken = true;
                                processToken(handler, token, true, false);
                            } else {
                                LogUtil.i("NearMeOauth", "##第" + (i + 1) + "次请求返回,未注册成功: "
                                        + result);
                                // continue skips the break below, so only a not-yet-registered
                                // reply leads to another attempt; every other outcome leaves the
                                // loop after one pass.
                                Thread.sleep(2000);
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including bad JSON or an interrupted sleep, ends polling
                        // with a timeout error.
                        AnalyticUtil.onUserAction(mCurrentContext, 1000077);
                        LogUtil.i("NearMeOauth", "##第" + (i + 1) + "次请求异常:" + e.getMessage());
                        e.printStackTrace();
                        Message message = handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putInt("onekey_error_type", ONEKEY_ERROR_TIMEOUT);
                        message.setData(b);
                        message.what = 0;
                        message.sendToTarget();
                    }
                    break;
                }
                // i reaches 10 only if all ten attempts continued; a break leaves it below 10.
                // Example: success on the third attempt breaks with i = 2 and nothing more is
                // posted.
                if (i == 10) {
                    AnalyticUtil.onUserAction(mCurrentContext, 1000077);
                    Message message = handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("onekey_error_type", ONEKEY_ERROR_REG);
                    message.setData(b);
                    message.what = 0;
                    message.sendToTarget();
                }
            }
        });
        th.start();
    }

    /**
     * Sets needForceEndOneKey after 30 s; tryGetOneKeyInfo reads it on its next attempt.
     */
    private void startOneKeyEndTimer() {
        Thread th = new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                try {
                    Thread.sleep(ONE_KEY_TIMEOUT);
                    needForceEndOneKey = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        th.start();
    }

    /**
     * After 8 s, posts to whichever message handler sendMessage set most recently.
     */
    private void startMessageTimer() {
        Thread th = new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                try {
                    Thread.sleep(ONE_KEY_MESSAGE_TIMEOUT);
                    if (mCurMessageHandler != null) {
                        mCurMessageHandler.obtainMessage().sendToTarget();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        th.start();
    }

    /**
     * Returns false when the IMSI prefix gives no destination or sending throws; the caller must
     * have registered messageReceiver first, and on an exception it is unregistered here. On
     * success an 8 s timer starts whose handler opens the register screen if no sent receipt
     * arrived.
     */
    private boolean sendMessage(final String imsi) {
        try {
            SmsManager sms = SmsManager.getDefault();
            String destinationAddress = null;
            String messageContent = null;
            int result = checkMNC(imsi);
            if (result == 0) {
                return false;
            } else if (result == 1) {
                destinationAddress = mCurrentContext.getString(R.string.nmgc_mobile_destination);
            } else if (result == 2) {
                destinationAddress = mCurrentContext.getString(R.string.nmgc_unicom_destination);
            } else {
                return false;
            }
            // The body is usercenter&<imsi>.
            messageContent = String.format("usercenter&%s", imsi);
            messageStartTime = System.currentTimeMillis();
            sms.sendTextMessage(destinationAddress, null, messageContent,
                    PendingIntent
                            .getBroadcast(mCurrentContext, 0,
                                    new Intent(ACTION_SMS_SENT), 0),
                    null);
            // Reset before the timer so that, for this send, only the first of the receiver's
            // failure path and the timer opens the register screen.
            messageReceiver.setHasShowReg(false);
            mCurMessageHandler = new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    try {
                        mCurrentContext.unregisterReceiver(messageReceiver);
                    } catch (Exception e) {
                    }
                    // A receipt that already arrived means the receiver started polling, so the
                    // timer does nothing.
                    if (hasSendMessage) {
                        LogUtil.i("NearMeOauth", "##短信超时结束,已成功发出短信,不做处理");
                        return;
                    }
                    LogUtil.i("NearMeOauth", "##短信超时结束,未成功发出短信,跳转");
                    if (messageReceiver.hasShowReg()) {
                        return;
                    }
                    messageReceiver.setHasShowReg(true);
                    AnalyticUtil.onUserAction(mCurrentContext, 1000075);
                    if (mCurLoadingDialog != null) {
                        mCurLoadingDialog.dismiss();
                    }
                    if (mCurCompleteDialog != null) {
                        mCurCompleteDialog.dismiss();
                    }
                    showReg(true);
                }
            };
            startMessageTimer();
            LogUtil.i("NearMeOauth", "##短息已经发送,开始短信超时计时~~~");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                mCurrentContext.unregisterReceiver(messageReceiver);
            } catch (Exception e1) {
            }
            return false;
        }
        return true;
    }

    /**
     * Maps the IMSI's leading digits to 1, 2 or 3, and null or any other prefix to 0; sendMessage
     * has a destination only for 1 and 2.
     */
    private int checkMNC(String imsi) {
        int result = 0;
        if (imsi == null) {
            return result;
        }
        if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
            result = 1;
        } else if (imsi.startsWith("46001")) {
            result = 2;
        } else if (imsi.startsWith("46003")) {
            result = 3;
        }
        return result;
    }

    /**
     * Shows a one-tap dialog for the account in data and, when confirmed, makes the token string
     * in the at extra current; empty data fails with 1004 through the stored login callback.
     */
    private void showQiuckLoginDialog(final ApiCallback callback, final Intent it) {
        String data = it.getStringExtra("data");
        if (TextUtils.isEmpty(data)) {
            int code = 1004;
            mCurrentLoginCallback.onFailure(Util.getStringByCode(code), code);
            return;
        } else {
            OrderedArgList oa = new OrderedArgList(data);
            mCurrentLoginCallback = callback;
            QuickLoginDialog qld = new QuickLoginDialog(mCurrentContext);
            mCurQuickLoginDialog = qld;
            qld.setmBackPressCallback(new QuickLoginDialog.BackPressCallback() {
                @Override
                public void onBackPressed() {
                    int code = 1008;
                    mCurrentLoginCallback.onFailure(Util.getStringByCode(code), code);
                }
            });
            View.OnClickListener mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.nmgc_quick_login_button) {
                        setLoginInfo(it.getStringExtra("at"), true);
                        sendOkToCallback(callback);
                        mCurQuickLoginDialog.dismiss();
                    } else if (v.getId() == R.id.nmgc_quick_login_other) {
                        mCurQuickLoginDialog.dismiss();
                        showSelfLogin(callback, mCurrentContext);
                    }
                }
            };
            qld.show();
            TextView mOK = (TextView) qld.findViewById(R.id.nmgc_quick_login_button);
            TextView mName = (TextView) qld.findViewById(R.id.nmgc_quicklogin_username);
            TextView mOther = (TextView) qld.findViewById(R.id.nmgc_quick_login_other);
            mName.setText(URLDecoder.decode(oa.getmMapArgs().get("username")));
            mOK.setOnClickListener(mOnClickListener);
            mOther.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * The dialog's fields are stored so mDialogOCL can read the typed account and password; back
     * reports 1008 and clears isLogining through processLoginCallback.
     */
    private void showSelfLogin(final ApiCallback callback, Context context) {
        mCurrentLoginCallback = callback;
        mCurLoginDialog = new LoginDialog(context);
        LoginDialog ld = mCurLoginDialog;
        ld.setmBackPressCallback(new LoginDialog.BackPressCallback() {

            @Override
            public void onBackPressed() {
                processLoginCallback(callback, 1008, false);
            }
        });
        ld.show();
        mAccount = (TextView) ld.findViewById(R.id.nmgc_login_account);
        mPassword = (TextView) ld.findViewById(R.id.nmgc_login_password);
        mOk = (TextView) ld.findViewById(R.id.nmgc_login_ok);
        mRegister = (TextView) ld.findViewById(R.id.nmgc_login_register);
        mOk.setOnClickListener(mDialogOCL);
        mRegister.setOnClickListener(mDialogOCL);
    }

    /**
     * Acts only when an error bundle carries need_force_logout: clears the login in memory and in
     * both stores, blocks the hall path on later logins, and notifies the game once until
     * setLoginInfo resets hasCallForceLogin.
     */
    public void checkNeedForceReLogin(Bundle b) {
        if (b.getBoolean("need_force_logout", false)) {
            hasBeenTokenTimeOut = true;
            logout();
            removeLoginPre();
            removeOldLoginPre();
            // isCurrentLogin is already false after logout, so hasCallForceLogin alone decides
            // whether the game is notified.
            if (!hasCallForceLogin && !isCurrentLogin) {
                Util.makeToast(mCurrentContext.getString(R.string.nmgc_global_token_timeout),
                        mCurrentContext);
                LogUtil.i("NearMeOauth", "##!!!!!!!!!!token过时了!!!!!!!!通知cp重新登录");
                mGameCenterSettings.onForceReLogin();
                hasCallForceLogin = true;
            }
        }
    }

    /**
     * Created in the constructor, or lazily in removeLoginPre, and holds the login under
     * open.sd_token.
     */
    private NativePrefs mNativePrefs = null;

    /**
     * Shared click listener of the manual login dialog: OK signs in with account and password on a
     * worker, and register opens RegisterActivity.
     */
    private View.OnClickListener mDialogOCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.nmgc_login_ok) {
                if (mAccount.getText().length() == 0 || mPassword.getText().length() == 0) {
                    Util.makeToast(mCurrentContext.getString(R.string.nmgc_lg_empty_hint),
                            mCurrentContext);
                    return;
                }
                // A separate loading dialog, not mCurLoadingDialog, so processLoginCallback's
                // dismiss does not touch it; the handler dismisses it first.
                final LoadingDialog ld = new LoadingDialog(mCurrentContext,
                        mCurrentContext.getString(R.string.nmgc_global_islogin));
                ld.show();
                final Handler h = new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        ld.dismiss();
                        int type = msg.what;
                        String content;
                        switch (type) {
                            case 0:
                                Bundle b = msg.getData();
                                content = b.getString("statusCode");
                                // statusCode is present only for error 1006 and carries the server
                                // status; 2003 and 3005 to 3008 get specific hints, anything else
                                // the generic retry toast.
                                if ((content != null) && (content.equals("2003"))) {
                                    Util.makeToast(
                                            mCurrentContext.getString(R.string.nmgc_login_hint1),
                                            mCurrentContext);
                                    break;
                                }
                                if ((content != null)
                                        && ((content.equals("3005")) || (content.equals("3008"))
                                                || (content.equals("3006")) || (content
                                                    .equals("3007")))) {
                                    Util.makeToast(
                                            mCurrentContext.getString(R.string.nmgc_login_hint2),
                                            mCurrentContext);
                                    break;
                                }
                                Util.makeToast(
                                        mCurrentContext.getString(R.string.nmgc_global_loginretry),
                                        mCurrentContext);
                                break;
                            case 1:
                                if (mCurLoginDialog != null) {
                                    mCurLoginDialog.dismiss();
                                }
                                // The login reports to mCurrentLoginCallback, set when the dialog
                                // was opened; if none is set only a stack trace is printed.
                                getInstance().setLoginInfo(msg.getData().getString("message"), true);
                                if (getInstance().getmCurrentLoginCallback() != null) {
                                    processLoginCallback(getInstance().getmCurrentLoginCallback(),
                                            1001, true);
                                } else {
                                    NearMeException e = new NearMeException(
                                            "getmCurrentLoginCallback null");
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            String accessToken = AccountAgent.getInstance().getXauthAccessToken(
                                    mCurrentContext, mAccount.getText().toString(),
                                    mPassword.getText().toString());
                            Bundle b = new Bundle();
                            b.putString("message", accessToken);
                            Message m = h.obtainMessage();
                            m.what = 1;
                            m.setData(b);
                            m.sendToTarget();
                        } catch (NearMeException e) {
                            e.printStackTrace();
                            Bundle b = new Bundle();
                            String message = "";
                            int code = e.changeCauseToCode();
                            // Only a 1006 error keeps the server's message and status code; other
                            // errors use the generic text for their code.
                            if (code == 1006) {
                                message = e.getMessage();
                                b.putString("statusCode",
                                        e.statusCode + "");
                            } else {
                                message = Util.getStringByCode(code);
                            }
                            b.putString("message", message);
                            Message m = h.obtainMessage();
                            m.setData(b);
                            m.what = 0;
                            m.sendToTarget();
                        }
                    }
                });
                th.start();
            } else if (v.getId() == R.id.nmgc_login_register) {
                // Records the register click as a user action before opening RegisterActivity.
                AnalyticUtil.onUserAction(mCurrentContext, 1000070);
                if (mCurrentContext != null) {
                    Intent it = new Intent(mCurrentContext, RegisterActivity.class);
                    mCurrentContext.startActivity(it);
                }
            }
        }
    };
}
