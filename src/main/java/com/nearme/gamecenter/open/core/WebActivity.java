/*
 * Hosts a web page in a WebView and lets that page drive game installs and downloads through a
 * JavaScript bridge named "android". The page URL comes from the launching intent. The bridge can
 * open or check installed games, return login info, show toasts, close the activity, and request
 * APK downloads. Download requests pass through beginDownload, which either opens an existing
 * file, queues the request behind the running task, or starts it via begin with an ongoing
 * notification. The TaskManager listener updates that notification and, on finish or failure,
 * calls checkNext to start the next queued request. Load errors are tracked in
 * hasErrorPage/tempErrorUrl, which the page callbacks read to switch the FullLoader overlay to a
 * retry hint.
 */
package com.nearme.gamecenter.open.core;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RemoteViews;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.api.GameCenterSDK;
import com.nearme.gamecenter.open.core.download.DownloadConstants;
import com.nearme.gamecenter.open.core.download.TaskManager;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.util.FileUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.oauth.util.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public class WebActivity extends BaseActivity {
    private static final String TAG = "WebView";

    private String mUrl;

    private WebView mWebView;
    private WebSettings mWebSettings;

    private WebChromeClient mWebChromeClient;
    private WebViewClient mWebViewClient;

    private static final String M_FAIL = "FAIL";

    private static final String M_SUCCESS = "SUCCESS";

    private static final String M_SPLITER = ";";

    private Locale mCurrentLocale;

    private static final String M_TRUE = "TRUE";

    private static final String M_FALSE = "FALSE";

    private static final String M_ISDOWNLOADING = "DOWNLOADING";

    private static final String M_NOT_INSTALLED = "NOT_INSTALLED";

    private FullLoader mFullLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        noFullScreen = true;
        super.onCreate(savedInstanceState);

        // The layout must be set before initView, which looks up the WebView and loader root by
        // id.
        setContentView(R.layout.nmgc_webview);
        // 初始化视图
        initView();

        // 加载网址
        loadUrl();

        // The notification manager and the registered listener are needed by begin,
        // notifyDownloading and the download callbacks; the listener is removed again in
        // onDestroy.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        TaskManager.getInstance().registerListener(mDownloadListener);
    }

    private void loadUrl() {
        // A missing or empty "url" extra leaves the WebView blank; the error hint's retry calls
        // this again and reloads the same extra.
        mUrl = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(mUrl)) {
            // 获取地址，并加载。
            mWebView.loadUrl(mUrl);
        }
    }

    // 记录下载信息
    private class DownloadInfo {
        public String url;

        public String packageName;

        public String name;

        public DownloadInfo(String url, String packageName, String name) {
            super();
            this.url = url;
            this.packageName = packageName;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadInfo) {
                DownloadInfo other = (DownloadInfo) o;
                return other.packageName.equals(packageName);
            } else {
                return false;
            }
        }
    }

    // 用于下载队列
    private Queue<DownloadInfo> mDownloadWaitList = new LinkedList<DownloadInfo>();

    /**
     * download game
     */
    private String beginDownload(String url, String packageName, String name) {
        // Bridge calls arrive on a WebView thread, not the UI thread; the lock keeps two calls
        // from interleaving their checks and updates of the info map and wait list.
        synchronized (mContext) {
            // Keeps the latest request per package, replacing any earlier entry for the same
            // package name.
            mDownloadInfo.put(packageName, new DownloadInfo(url, packageName, name));

            // An already downloaded file is found at DOWNLOAD_PATH plus the file name taken from
            // the URL; the installer opens and SUCCESS is returned without starting a task.
            if (TaskManager.getInstance().hasDownloadedPackageByFile(packageName, url)) {
                // 已经下载，直接安装
                String path = TaskManager.DOWNLOAD_PATH
                        + FileUtil.getFileNameFormPath(url);
                File file = new File(path);
                showInstall(file);
                return M_SUCCESS;
            }

            // Only one task runs at a time. Example: while A downloads, asking for A changes
            // nothing; asking for B queues B once with a toast; asking for B again only returns
            // DOWNLOADING.
            if (TaskManager.getInstance().hasDownloadingTask()) {
                // 正在下载，判断自己是否下载，如果下载不用做任何处理。如果没有下载，并且目标在下载队列里不存在，则添加到下载队列中
                if (!TaskManager.getInstance().isDownloading(packageName)
                        && !mDownloadWaitList.contains(new DownloadInfo(url, packageName,
                                name))) {
                    mDownloadWaitList.add(new DownloadInfo(url, packageName, name));
                    Util.makeToast(
                            getString(R.string.nmgc_notify_download_next, new Object[] {
                                    name
                            }), mContext);
                }
                return M_ISDOWNLOADING;
            }

            begin(url, packageName, name);
            return M_SUCCESS;
        }
    }

    private HashMap<String, DownloadInfo> mDownloadInfo = new HashMap<String, DownloadInfo>();

    // 开始下载
    private void begin(String url, String packageName, String name) {
        Util.makeToast(getString(R.string.nmgc_notify_download_isdownloading, new Object[] {
                name
        }), mContext);
        notifyDownloading(packageName, 0, name);
        TaskManager.getInstance().startTask(url, packageName);
    }

    /**
     * Uses FLAG_ONGOING_EVENT, so the notification stays until it is cancelled by id in
     * onStatusChanged or onFailure. begin always passes id 0.
     */
    private void notifyDownloading(String packageName, int notifyId, String name) {
        Notification notification = new Notification();
        notification.icon = R.drawable.nmgc_notify_download_light;
    
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        notification.contentView = new RemoteViews(getPackageName(),
                R.layout.nmgc_notification_downloading);
        notification.contentView.setTextViewText(R.id.nmgc_notify_text_left, getResources()
                .getString(R.string.nmgc_notify_title, new Object[] {
                    name
                }));

        Intent it = new Intent();
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, it, 0);

        notification.contentIntent = pIntent;
        mNotifications.put(packageName, notification);
        mNotificationManager.notify(notifyId, notification);
    }

    /**
     * Posted under id 0, so it takes the place of the progress notification. FLAG_AUTO_CANCEL
     * removes it on tap, and tapping opens the APK file with the package-archive MIME type.
     */
    private void notifyDownloadFinish(String packageName, File file, String gameName) {
        Notification notification = new Notification();
        notification.icon = R.drawable.nmgc_notify_download_light;
        notification.tickerText = gameName + "下载完成";
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.contentView = new RemoteViews(getPackageName(),
                R.layout.nmgc_notification_download_finish);
        notification.contentView.setTextViewText(R.id.nmgc_notification_download_finish_gamename,
                gameName);
        Intent notificationIntent = new Intent();
        notificationIntent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.contentIntent = pIntent;
        mNotificationManager.notify(0, notification);
    }

    // 存储器，用于存储，正在下载的状态
    private Map<String, Notification> mNotifications = new HashMap<String, Notification>();

    /**
     * 通知管理
     */
    private NotificationManager mNotificationManager;

    /**
     * 开始下载队列中的下一个
     */
    private void checkNext() {
        // Takes requests in arrival order (FIFO); an empty queue leaves nothing running.
        if (mDownloadWaitList.size() != 0) {
            DownloadInfo next = mDownloadWaitList.poll();
            begin(next.url, next.packageName, next.name);
        }
    }

    /**
     * 下载监听
     */
    private TaskManager.DownloadListener mDownloadListener = new TaskManager.DownloadListener() {

        // Percent is downloaded / total * 100 truncated to int. For example, 2.5 of 10 units gives
        // 25, shown as "25%". A package with no stored notification raises NullPointerException,
        // which the catch logs.
        public void onUpdateProgress(String packageName, double added, double downloaded,
                double total) {
            try {
                Notification notification = mNotifications.get(packageName);
                notification.contentView.setProgressBar(R.id.nmgc_notify_progress, 100,
                        (int) (downloaded / total * 100), false);
                notification.contentView.setTextViewText(R.id.nmgc_notify_text_percent,
                        (int) (downloaded / total * 100) + "%");

                // Reposts under id 0, the same id as in begin, so the existing notification
                // updates in place.
                mNotificationManager.notify(0, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStatusChanged(String packageName, int status) {
            switch (status) {
                // On completion the progress notification is dropped and cancelled, the installer
                // opens on TaskManager's file path, and the next queued request starts.
                case DownloadConstants.DOWNLOAD_STATUS_FINISHED:
                    // 从通知管理器中删除这个packageName
                    mNotifications.remove(packageName);
                    mNotificationManager.cancel(0);
                    // 显示安装应用的Iintent
                    File file = new File(TaskManager.getInstance().getDownloadedFileUrl(
                            packageName));
                    showInstall(file);
                    // 检查下一个，一次只下载一个应用
                    checkNext();
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onFailure(String packageName, Exception e) {
            // Failure cleans up the same way as completion, also cancels the task, then still
            // moves on to the next queued request.
            Util.dout("download failure : " + e.toString());
            mNotifications.remove(packageName);
            mNotificationManager.cancel(0);
            TaskManager.getInstance().cancelTask(packageName);
            Util.makeToast(getString(R.string.nmgc_notify_download_failure), mContext);
            checkNext();
        }

    };

    private void initView() {
        // The retry click clears the recorded error before reloading. Otherwise onPageStarted
        // would see the same failing URL and show the error hint again at once.
        mFullLoader = new FullLoader((ViewGroup) findViewById(R.id.nmgc_webview_loading_root));
        mFullLoader.setFloat(true);
        mFullLoader.setErrorHintOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hasErrorPage = false;
                tempErrorUrl = "";
                loadUrl();
            }
        });

        mCurrentLocale = Locale.getDefault();

        mWebView = (WebView) findViewById(R.id.nmgc_webview);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebChromeClient(new NMChromeClient(this));
        mWebView.setWebViewClient(new NMWebViewClient());
        // The page reaches NMActionHandler as window.android; only its @JavascriptInterface
        // methods are callable from script.
        mWebView.addJavascriptInterface(new NMActionHandler(this), "android");

        mWebSettings = mWebView.getSettings();
        initWebViewSettings(mWebSettings);
    }

    /**
     * Runs onJsOpenGame for the "packageName" string in a message's data bundle; messages without
     * it are ignored.
     */
    private Handler mOpenGameHand = new Handler() {
        public void dispatchMessage(Message msg) {
            String name = msg.getData().getString("packageName");
            if (!TextUtils.isEmpty(name)) {
                onJsOpenGame(name);
            }
        };
    };

    private void onJsOpenGame(String packageName) {
        // A non-null result from getGameVersionName is taken to mean the package is installed; any
        // exception from getting or starting the launch intent is caught and logged.
        String[] info = Util.getGameVersionName(mContext, packageName);
        if (info != null) {
            try {
                Intent it = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                mContext.startActivity(it);
            } catch (Exception e) {
                // 非标准游戏，不处理
                e.printStackTrace();
            }
        }
    }

    private void initWebViewSettings(WebSettings settings) {
        // JavaScript must be on for the bridge. LOAD_CACHE_ELSE_NETWORK serves a cached copy
        // whenever one exists, and onDestroy clears that cache.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setNeedInitialFocus(true);
    }

    private class NMActionHandler {
        private Context mContext;

        private NMActionHandler(Context context) {
            mContext = context;
        }

        /**
         * Sends a VIEW intent with BROWSABLE and DEFAULT categories; exceptions, such as having no
         * matching activity, are caught and logged.
         */
        private void startUrlIntent(String url) {
            try {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String openGame(String packageName) {

            String[] info = Util.getGameVersionName(mContext, packageName);
            if (info != null) {
                try {
                    Intent it = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                    mContext.startActivity(it);
                } catch (Exception e) {
                    // 非标准游戏，不处理
                    e.printStackTrace();
                    return M_FAIL;
                }
                return M_SUCCESS;
            }
            return M_FAIL;
        }

        @JavascriptInterface
        public String downloadGame(String url, String packageName, String versionCode,
                String name, String gameId, String gameIcon) {
            Util.dout(TAG, packageName);

            return beginDownload(url, packageName, name);
        }

        @JavascriptInterface
        public String getLoginInfo() {
            if (GameCenterSDK.getInstance().isCurrentLogin()) {
                return getWebNeedLoginInfo();
            } else {
                return M_FAIL;
            }
        }

        @JavascriptInterface
        public String getPackageName() {
            return mContext.getPackageName();
        }

        @JavascriptInterface
        public void makeToast(String message) {
            Util.makeToast(message, mContext);
        }

        /**
         * 检查游戏是否已安装，供页面 js 调用
         */
        @JavascriptInterface
        public String isInstalled(String packageName) {
            // Gives the page "TRUE" or "FALSE" strings rather than a boolean.
            String[] info = Util.getGameVersionName(mContext, packageName);
            if (info != null) {
                return M_TRUE;
            } else {
                return M_FALSE;
            }
        }

        @JavascriptInterface
        public void closePage() {
            Util.dout(TAG, "closePage");
            // Called from the bridge thread; finish ends the activity, and onDestroy then
            // unregisters the download listener.
            finish();
        }
    }

    private class NMWebViewClient extends WebViewClient {

        /**
         * Shows the floating loading overlay for every navigation. If the URL is the one that last
         * failed, the error view is shown at once.
         */
        public void onPageStarted(android.webkit.WebView view, String url,
                android.graphics.Bitmap favicon) {
            Util.dout(TAG, url);

            mFullLoader.setFloat(true);
            mFullLoader.showLoading();

            if (hasErrorPage && tempErrorUrl.equals(url)) {
                error(view);
            }
        };

        /**
         * Stops the load and clears history and content, so the failed page is neither shown nor
         * reachable by Back. The overlay then becomes a non-floating, clickable retry hint.
         */
        private void error(WebView view) {
            view.stopLoading();
            view.clearHistory();
            view.clearView();

            mFullLoader.setFloat(false);
            mFullLoader.showErrorHint(getString(R.string.nmgc_global_loading_error_click));
        }

        public void onPageFinished(WebView view, String url) {
            Util.dout(TAG, url);
            // A page that finishes loading after onReceivedError recorded its URL shows the error
            // hint instead of dismissing the loader.
            if (hasErrorPage && tempErrorUrl.equals(url)) {
                error(view);
            } else {
                mFullLoader.dismiss();
            }

        };

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            Util.dout(TAG, failingUrl);
            // Only records the failure here; the overlay switches when onPageStarted or
            // onPageFinished sees the same URL.
            hasErrorPage = true;
            tempErrorUrl = failingUrl;
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Pages for which URLProvider.isOwnPage is true stay in this WebView; any other URL
            // goes to the system through a VIEW intent. Returning true stops WebView's own
            // handling in both cases.
            if (URLProvider.isOwnPage(url)) {
                view.loadUrl(url);
            } else {
                new NMActionHandler(mContext).startUrlIntent(url);
            }
            return true;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                String realm) {
            Util.dout(TAG, host);
            // Logs the host, then keeps the default WebViewClient behaviour, which cancels the
            // auth request.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Util.dout(TAG, error.toString());
            // Logs the error, then keeps the default behaviour, which cancels the load rather than
            // proceeding.
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Failing URL from onReceivedError; compared against later page callbacks and reset to empty
     * by the retry click.
     */
    private String tempErrorUrl = "";

    /**
     * Set on load error and cleared by the retry click; read in the page-start and page-finish
     * callbacks.
     */
    private volatile boolean hasErrorPage = false;

    private class NMChromeClient extends WebChromeClient {
        private Context ctx;

        public NMChromeClient(Context context) {
            ctx = context;
        }

        /**
         * Shows the JS prompt as a native dialog with a text field. Because the dialog is not
         * cancelable, the result always ends through OK (confirm with the typed text) or Cancel.
         * Returning true tells WebView the prompt is handled.
         */
        public boolean onJsPrompt(WebView view, String url, String message,
                String defaultValue, final JsPromptResult result) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
            dlg.setMessage(message);
            final EditText input = new EditText(ctx);
            dlg.setView(input);
            dlg.setCancelable(false);
            dlg.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String usertext = input.getText().toString();
                            result.confirm(usertext);
                        }
                    });
            dlg.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            dlg.create();
            dlg.show();
            return true;
        }
    }

    /**
     * Builds "token;model;appKey;1.2". It needs a current access token, which getLoginInfo checks
     * through isCurrentLogin before calling.
     */
    public static String getWebNeedLoginInfo() {
        StringBuilder sb = new StringBuilder();

        sb.append(GameCenterSDK.getInstance().getAccessToken().getToken());
        sb.append(M_SPLITER);
        sb.append(Build.MODEL);
        sb.append(M_SPLITER);
        sb.append(Constants.APP_KEY);
        sb.append(M_SPLITER);
        // the version number for the WebView API
        sb.append("1.2");

        return sb.toString();
    }

    /**
     * 下载成功调用安装界面
     * 
     * @param file
     */
    private void showInstall(File file) {
        // Opens the system installer for the APK. If the activity cannot be started, the file is
        // deleted.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            file.delete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so download callbacks stop reaching this activity, then clears
        // the WebView cache, including disk files, because true is passed.
        TaskManager.getInstance().removeListener(mDownloadListener);
        if (mWebView != null) {
            mWebView.clearCache(true);
        }
    }
}
