/*
 * Bridge object whose @JavascriptInterface methods let page scripts launch installed apps, start
 * or resume app downloads, copy text, show toasts and open further pages. Results go back to the
 * script as the string constants below, such as SUCCESS, FAIL or DOWNLOADING. Most methods use the
 * static context set by setCurrentContext, which all instances share, so it must be set before any
 * bridge call. Requests the host must handle itself, such as picking a photo or charging, are
 * packed into a JSON string with an action name and passed to the Action set by setAction; with no
 * Action they are dropped. Methods that open in-app pages post to the main thread first, because
 * bridge calls arrive on a WebView background thread.
 */
package com.nearme.gamecenter.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.nearme.gamecenter.download.DownloadManager;
import com.nearme.oauth.provider.URLProvider;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class NMActionHandler {
    /**
     * Main-looper handler; openActiveDetail, openWebView and getPhotoChoice post their work
     * through it.
     */
    private Handler mHander = new Handler(Looper.getMainLooper());
    public static final String M_FAIL = "FAIL";
    public static final String M_SUCCESS = "SUCCESS";
    public static final String M_SPLITER = ";";
    public static final String M_TRUE = "TRUE";
    public static final String M_FALSE = "FALSE";
    public static final String M_ISDOWNLOADING = "DOWNLOADING";
    public static final String M_OPEN_INSTALL = "OPEN_INSTALL";
    public static final String M_NOT_INSTALLED = "NOT_INSTALLED";
    /**
     * Static, so one context is shared by every handler instance and each setCurrentContext call
     * replaces it; bridge methods that use it without a try, such as clipboardText, throw
     * NullPointerException if it was never set.
     */
    private static Context mContext;
    private DownloadManager mDownloadManager;
    private ExtraHandler mDownloader;
    private String mTokenKey;
    /**
     * APP_KEY and VERSION_CODE are static and assigned from outside; getWebNeedLoginInfo appends
     * them as they are, so an unset one appears as the text null.
     */
    public static String APP_KEY;
    public static String VERSION_CODE;
    /**
     * Filled lazily by getPackageName from the current context and kept for later calls.
     */
    public static String APP_PKG_NAME;
    private Action mAction;

    //action names
    public static final String ACTION_NAME = "aciontName";//动作参数名称
    public static final String ACTION_PARAMS = "params";//动作参数
    public static final String ACTION_PHOTO_CHOICE = "photoChoice";//选择图片动作
    public static final String ACTION_CLOSE_PAGE = "closePage";//关闭页面
    public static final String ACTION_KEBI_CHARGE = "kebi_charge";//柯比充值
    public static final String ACTION_SAVE_MSG_COUNT = "saveMsgCount";//js发送信息数量
    public static final String ACTION_MSG_COUNT = "msgCount";//未读信息  同上
    public static final String ACTION_UPDATE_ACCOUNT = "updateAccountInfo";//更新用户信息
    public static final String ACTION_UPDATE_CLOSE = "updatePagerClose";//游客升级页面关闭
    public static final String ACTION_SINGAL_GAME_LOGIN = "sigalGameLogin";//单机游戏登录

    /**
     * Fully qualified activity class names loaded by reflection, CLASS_TITLE in openWebView and
     * CLASS_TITLE_BOTTOM in openActiveDetail; both stay null until buildClassName is called, and
     * Class.forName then throws inside the catch, so no page opens.
     */
    private String CLASS_TITLE;
    private String CLASS_TITLE_BOTTOM;
    /**
     * When true, openWebView starts its page as the root of a new, cleared task.
     */
    private boolean isClearTask = false;

    public NMActionHandler(DownloadManager downloadManager, ExtraHandler downloader, String tokenKey) {
        this.mDownloadManager = downloadManager;
        this.mDownloader = downloader;
        this.mTokenKey = tokenKey;
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public NMActionHandler buildClassName(String class_title, String class_title_bottom) {
        this.CLASS_TITLE = class_title; //带标题的webview
        this.CLASS_TITLE_BOTTOM = class_title_bottom; //带底部导航的webview
        return this;
    }

    @JavascriptInterface
    public void startUrlIntent(String urlStr) {
        // Opens the URL in whatever app handles ACTION_VIEW for it, in a new task since the
        // context may not be an activity; a malformed URL or a missing handler is caught and only
        // logged.
        try {
            Uri uri = Uri.parse(urlStr);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            it.addCategory("android.intent.category.DEFAULT");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void clipboardText(String text) {
        // Replaces the clipboard contents with the given plain text through the platform clipboard
        // service.
        ClipboardManager clipboard = (ClipboardManager) mContext
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    /**
     * 通过游戏包名启动app
     *
     * @param packageName
     * @return
     */
    @JavascriptInterface
    public String openGame(String packageName) {
        return openGameWithId(packageName, 0);
    }

    @JavascriptInterface
    public String openGameWithId(String packageName, int id) {
        // An app counts as installed when getGameVersionName returns info for it; that method
        // returns null for a null name or an unknown package.
        boolean isInstalled = false;
        if (getGameVersionName(mContext, packageName) != null) {
            isInstalled = true;
        } else {
            isInstalled = false;
        }
        String result;
        if (!isInstalled) {
            result = M_FAIL;
        } else {
            try {
                // getLaunchIntentForPackage returns null for a package without a launcher
                // activity; the resulting NullPointerException is caught below and reported as
                // FAIL.
                Intent it = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(it);

                result = M_SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
                result = M_FAIL;
            }
        }
        return result;
    }

    @JavascriptInterface
    public String downloadGame(String url, String packageName, String versionCode, String name, String gameId, String gameIcon) {
        // Returns FAIL without both collaborators, OPEN_INSTALL after launching the installer for
        // a finished file, DOWNLOADING while a download runs, and otherwise whatever beginDownload
        // returns; a finished file is checked first, so it wins over a running download.
        String result;
        if (mDownloadManager == null || mDownloader == null) {
            result = M_FAIL;
        } else {
            File file = mDownloadManager.getFinishedFile(packageName);
            if (file != null) {
                showInstall(file);
                result = M_OPEN_INSTALL;
            } else if (mDownloadManager.isDownloading(packageName)) {
                result = M_ISDOWNLOADING;
            } else {
                result = mDownloader.beginDownload(packageName);
            }
        }
        return result;
    }

    /**
     * 内容提要：下载 实现这个方法，传入包名同样可以开始此包名的下载
     *
     * @param packageName
     */
    @JavascriptInterface
    public String downloadGameByPackageName(String packageName, String statFrom) {
        // Same order of checks as downloadGame: finished file, then running download, then a new
        // download via beginDownload.
        String result;
        if (mDownloadManager == null || mDownloader == null) {
            result = M_FAIL;
        } else {
            File file = mDownloadManager.getFinishedFile(packageName);
            if (file != null) {
                showInstall(file);
                result = M_OPEN_INSTALL;
            } else if (mDownloadManager.isDownloading(packageName)) {
                result = M_ISDOWNLOADING;
            } else {
                result = mDownloader.beginDownload(packageName);
            }
        }
        return result;
    }

    @JavascriptInterface
    public void onEvent(String eventPackageName, String eventStatFrom) {
        // Both collaborators must be present even though only mDownloader is called, matching the
        // download methods.
        if (mDownloadManager == null || mDownloader == null) {
            return;
        }
        mDownloader.onEvent(mContext, eventPackageName, eventStatFrom);
    }

    @JavascriptInterface
    public String getLoginInfo() {
        // Example: token abc gives abc;model;key;code built by getWebNeedLoginInfo; an empty or
        // null token gives FAIL.
        if (!TextUtils.isEmpty(mTokenKey)) {
            return getWebNeedLoginInfo(mTokenKey);
        }
        return M_FAIL;
    }

    @JavascriptInterface
    public String getPackageName() {
        if (APP_PKG_NAME == null) {
            APP_PKG_NAME = mContext.getPackageName();
        }
        return APP_PKG_NAME;
    }

    @JavascriptInterface
    public void makeToast(String msg) {
        NMActionHandler.makeToast(msg, mContext);
    }

    @JavascriptInterface
    public String isInstalled(String packageName) {
        // Returns the text TRUE or FALSE rather than a boolean, so the script compares strings.
        String result = M_FALSE;
        if (getGameVersionName(mContext, packageName) != null) {
            result = M_TRUE;
        }
        return result;
    }

    @JavascriptInterface
    public boolean isSupportFileUpload() {
        return true;
    }

    @JavascriptInterface
    public void closePage() {
        // Finishes only when the current context is an activity; otherwise the call does nothing.
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }

    @JavascriptInterface
    public void closeAd() {
        // Unlike closePage, this asks the host through the Action with the closePage action name
        // instead of finishing an activity directly; any exception is ignored.
        if (mAction != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(ACTION_NAME, ACTION_CLOSE_PAGE);
                mAction.onAction(jsonObject.toString());
            } catch (Exception e) {
            }
        }
    }

    @JavascriptInterface
    public void openActiveDetail(final String title,final String packageName,final String url,String type) {
        // Posted to the main thread before the context is used to start an activity.
        mHander.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // URLs that URLProvider does not count as its own pages go to an external
                    // viewer via startUrlIntent instead of the in-app page.
                    if (!URLProvider.isOwnPage(url)) {
                        startUrlIntent(url);
                        return;
                    }
                    Class<?> clazz = Class.forName(CLASS_TITLE_BOTTOM);
                    Intent intent = new Intent(mContext, clazz);
                    intent.putExtra("url", url);
                    intent.putExtra("packageName", packageName);
                    intent.putExtra("title", title);
                    // Integer.valueOf throws NumberFormatException for a null or non-numeric type,
                    // which is caught below, so no page opens.
                    intent.putExtra("type", Integer.valueOf(type));
                    // A context that is not an activity can only start an activity with NEW_TASK.
                    if (!(mContext instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    mContext.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

    }

    @JavascriptInterface
    public void openWebView(final String title, final String url, final String type) {
        mHander.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!URLProvider.isOwnPage(url)) {
                        startUrlIntent(url);
                        return;
                    }
                    Class<?> clazz = Class.forName(CLASS_TITLE);
                    Intent intent = new Intent(mContext, clazz);
                    intent.putExtra("url", url);
                    intent.putExtra("title", title);
                    // Same as openActiveDetail: a null or non-numeric type throws here, the catch
                    // ends the call and no page opens.
                    intent.putExtra("type", Integer.parseInt(type));
                    if (!(mContext instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // NO_USER_ACTION keeps the departing activity from receiving onUserLeaveHint
                    // for this launch.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    // CLEAR_TASK only takes effect together with NEW_TASK, so both flags are
                    // added.
                    if (isClearTask) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    mContext.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    @JavascriptInterface
    public void getPhotoChoice(final String callback) {
        mHander.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAction != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(ACTION_NAME, ACTION_PHOTO_CHOICE);
                        // The callback string is forwarded unchanged as the params value for the
                        // host to use.
                        jsonObject.put(ACTION_PARAMS, callback);
                        mAction.onAction(jsonObject.toString());
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @JavascriptInterface
    public void callKebiCharge() {
        // Unlike getPhotoChoice this is not posted, so onAction runs on the thread the bridge call
        // arrives on; the same holds for closeAd and the account and login methods below.
        try {
            if (mAction != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(ACTION_NAME, ACTION_KEBI_CHARGE);
                mAction.onAction(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定用户成功后，由WEB回调，通知更新用户信息
     */
    @JavascriptInterface
    public void onCompleteBindWebFinish() {
        try {
            if (mAction != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(ACTION_NAME, ACTION_UPDATE_ACCOUNT);
                mAction.onAction(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JS传入消息通知计数
     *
     * @param msgCounts
     */
    @JavascriptInterface
    public void saveMsgCount(int msgCounts) {
        try {
            if (mAction != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(ACTION_NAME, ACTION_SAVE_MSG_COUNT);
                // The count is sent as a string under msgCount, so 3 becomes
                // {"aciontName":"saveMsgCount","msgCount":"3"}.
                jsonObject.put(ACTION_MSG_COUNT, String.valueOf(msgCounts));
                mAction.onAction(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void singalGameStartLogin() {
        try {
            if (mAction != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(ACTION_NAME, ACTION_SINGAL_GAME_LOGIN);
                mAction.onAction(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onUpgradeVisitorPagerClose() {
        try {
            if (mAction != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(ACTION_NAME, ACTION_UPDATE_CLOSE);
                mAction.onAction(jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system package installer on the downloaded file; if that activity cannot be
     * started, the file is deleted.
     */
    private void showInstall(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            file.delete();
        }
    }

    /**
     * Host-supplied download and reporting callbacks; downloadGame, downloadGameByPackageName and
     * onEvent call into it.
     */
    public interface ExtraHandler {
        /**
         * @param packageName 内容提要：用于在Web端调用Native方法，开始下载此包名的下载
         */
        String beginDownload(String packageName);

        /**
         * 开始启动游戏
         *
         * @param packageName
         * @param gameId
         */
        void openGameWithId(String packageName, int gameId);

        /**
         * 上报联运页面链接到达
         *
         * @param eventPackageName
         * @param eventStatFrom
         */
        void onEvent(Context context, String eventPackageName, String eventStatFrom);
    }

    /**
     * Receives the JSON strings built by the bridge methods, each holding ACTION_NAME and, for
     * some actions, params or msgCount.
     */
    public interface Action {
        void onAction(String action);
    }

    /**
     * Joins token, device model, APP_KEY and VERSION_CODE with semicolons, so token t, model M,
     * key k and version 5 give t;M;k;5.
     */
    public static String getWebNeedLoginInfo(String token) {
        StringBuilder sb = new StringBuilder();
        sb.append(token);
        sb.append(M_SPLITER);
        sb.append(Build.MODEL);
        sb.append(M_SPLITER);
        sb.append(APP_KEY);
        sb.append(M_SPLITER);
        sb.append(VERSION_CODE);
        return sb.toString();
    }

    public static void makeToast(final String content, final Context context) {

        // Any exception from creating or showing the toast is ignored, so the call never throws.
        try {
            Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Returns {versionName, versionCode as text}, for example {"1.2", "12"}, or null when
     * packageName is null or getPackageInfo throws because the package is not installed.
     */
    public static String[] getGameVersionName(Context ctx, String packageName) {
        if (packageName == null) {
            return null;
        }
        PackageInfo info = null;
        String mVersonName = null;
        int mVersonCode = -1;
        PackageManager manager = ctx.getPackageManager();
        try {
            info = manager.getPackageInfo(packageName, 0);
            mVersonName = info.versionName;
            mVersonCode = info.versionCode;
        } catch (Exception e) {
            return null;
        }
        return new String[]{mVersonName, mVersonCode + ""};
    }

    public void setAction(Action action) {
        this.mAction = action;
    }

    /**
     * Must be called before bridge methods run; it replaces the context for all instances at once.
     */
    public static void setCurrentContext(Context context) {
        mContext = context;
    }

    public static Context getCurrentContext() {
        return mContext;
    }

    public void setIsClearTask(boolean value) {
        isClearTask = value;
    }

    public boolean getIsClearTask(boolean value) {
        return isClearTask;
    }
}
