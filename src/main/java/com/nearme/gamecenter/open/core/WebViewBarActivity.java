/*
 * Shows a web page in a WebView under a title bar with back and refresh buttons, reading url,
 * title and type from the launching Intent. The type decides which login data is appended to the
 * URL before it loads and whether the top bar stays visible. Page scripts reach the activity
 * through a bridge registered as "android". A photoChoice action opens a two-option dialog, the
 * camera or gallery result comes back through onActivityResult, and the image is handed to the
 * page as a Base64 string. imageUri and mTempCallbackJS carry state from the dialog step to the
 * result step.
 */
package com.nearme.gamecenter.open.core;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.account.AccountHelper;
import com.nearme.gamecenter.open.core.dialog.BaseDialog;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.webview.NMActionHandler;
import com.nearme.gamecenter.webview.NMChromeClient;
import com.nearme.gamecenter.webview.NMWebViewClient;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.UserInfo;
import com.nearme.oauth.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBarActivity extends BaseActivity {
    /**
     * Values of the "type" extra. Any other value, including the default 0 when the extra is
     * absent, leaves the URL unchanged and keeps the top bar shown.
     */
    public static final int FORUM = 1;
    public static final int ACTIVITY_CENTER = 2;
    public static final int OTHER = 3;

    protected static final String JAVASCRIPT_PATH = "javascript:";

    /**
     * Request codes for the camera and gallery helpers. A camera result is passed on to a crop
     * that reports back under REQUEST_PHOTO_CODE, so both paths end in the same branch.
     */
    protected static final int REQUEST_START_CAMERA_CODE = 1001;
    protected static final int REQUEST_PHOTO_CODE = 1002;

    private ViewGroup mainTabRoot;

    /**
     * title part
     */
    private View backIcon;

    private TextView titleText;

    private ImageView mRefresh;

    protected int mType;

    protected String mUrl;
    protected String mTitle;

    protected WebView mWebView;
    protected String mTempCallbackJS;// 用于拍照完毕后，回调中使用。

    protected FullLoader mFullLoader;

    protected NMWebViewClient mNMWebViewClient;
    protected NMChromeClient mNMChromeClient;

    /**
     * Target file for the photo, created just before the dialog opens. The camera, the gallery
     * pick and the later decode all use this same Uri.
     */
    protected Uri imageUri;

    /**
     * 点击事件监听器
     */
    private View.OnClickListener mSecondBarOCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (backIcon == v) {
                WebViewBarActivity.this.finish();
            } else if (v == mRefresh) {
                onRefresh();
            }
        }
    };

    /**
     * Subclasses may override this. It does nothing until setUpViews has assigned the WebView.
     */
    protected void onRefresh() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(GetResource.getLayoutResource("activity_webview_bar"));

        // initIntent has to run before setUpViews, because setUpViews loads mUrl and shows mTitle.
        initIntent();

        setUpViews();

        // This runs after setUpViews because setTopBarVisibile needs mainTabRoot, which
        // initSecondBarView assigns. ACTIVITY_CENTER keeps the bar.
        if (mType == WebViewBarActivity.FORUM || mType == WebViewBarActivity.OTHER) {
            setTopBarVisibile(false);
        }
    }

    private void initIntent() {
        Intent it = getIntent();
        if (it != null) {
            mUrl = it.getStringExtra("url");
            mTitle = it.getStringExtra("title");
            // 根据类型进行url的处理
            mType = getIntent().getIntExtra("type", 0);

            // For example, FORUM turns "a/b" into "a/b?token=..&secret=..&appKey=..".
            // ACTIVITY_CENTER and OTHER both add a single param value.
            switch (mType) {
                case FORUM:
                    mUrl = appendForumUrl(mUrl);
                    break;
                case ACTIVITY_CENTER:
                    mUrl = appendActUrl(mUrl);
                    break;
                case OTHER:
                    mUrl = appendActUrl(mUrl);
                    break;
            }
        }
    }

    private void setUpViews() {
        initSecondBarView();

        mWebView = (WebView) findViewById(GetResource.getIdResource("nmgc_webview"));

        mFullLoader = new FullLoader((ViewGroup) findViewById(GetResource.getIdResource("inc_loading_full_root")));
        // Retrying from the error hint first clears the web client's error flag and stored error
        // URL, then reloads the page.
        mFullLoader.setErrorHintOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mNMWebViewClient != null) {
                    mNMWebViewClient.setHasErrorPage(false);
                    mNMWebViewClient.setTempErrorUrl("");
                }
                if (mWebView != null) {
                    mWebView.reload();
                }
            }
        });
        mWebView = (WebView) findViewById(GetResource.getIdResource("nmgc_webview"));
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // The current context is set here and set again inside getNMActionHandler.
        NMActionHandler.setCurrentContext(this);
        mNMWebViewClient = new NMWebViewClient(mFullLoader, mWebView);
        mWebView.setWebViewClient(mNMWebViewClient);
        mNMChromeClient = new NMChromeClient();
        mWebView.setWebChromeClient(mNMChromeClient);
        // Exposes to page scripts a handler that carries the photo action built by
        // getTakePhotoAction.
        mWebView.addJavascriptInterface(getNMActionHandler(), "android");

        if (mTitle != null) {
            setSecondBarTitleText(mTitle);
        }

        // With no url extra, nothing is loaded and the WebView stays blank.
        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * 设置二级页面
     */
    protected void initSecondBarView() {
        mainTabRoot = (ViewGroup) findViewById(GetResource.getIdResource("main_tab_top_bar"));

        backIcon = findViewById(GetResource.getIdResource("main_tab_top_back_area"));
        backIcon.setOnClickListener(mSecondBarOCL);

        titleText = (TextView) findViewById(GetResource.getIdResource("main_tab_title_bar_text"));

        mRefresh = (ImageView) findViewById(GetResource.getIdResource("main_tab_title_bar_setting"));
        mRefresh.setOnClickListener(mSecondBarOCL);
    }

    /**
     * 设置二级界面标题
     *
     * @param text 标题
     */
    protected void setSecondBarTitleText(String text) {
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Needs initSecondBarView to have run first, since mainTabRoot is only assigned there.
     */
    protected void setTopBarVisibile(boolean visibile) {
        mainTabRoot.setVisibility(visibile ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses "&" if the URL already has a query and "?" otherwise. The param value is built from the
     * current token, or from an empty string when there is no token. For example, "a/b?x=1" gains
     * "&param=..." and "a/b" gains "?param=...".
     */
    protected String appendActUrl(String url) {
        if (url.contains("?")) {
            return url + "&param=" + NMActionHandler.getWebNeedLoginInfo(getAccessToken() != null ? getAccessToken().getToken() : "");
        }
        return url + "?param=" + NMActionHandler.getWebNeedLoginInfo(getAccessToken() != null ? getAccessToken().getToken() : "");
    }

    /**
     * Adds token, secret and the app key as three separate query parameters, choosing "?" or "&"
     * in the same way as appendActUrl.
     */
    protected String appendForumUrl(String url) {
        AccessToken at = getAccessToken();
        if (url.contains("?")) {
            return url + "&token=" + at.getToken() + "&secret=" + at.getSecret() + "&appKey=" + Constants.APP_KEY;
        }
        return url + "?token=" + at.getToken() + "&secret=" + at.getSecret() + "&appKey=" + Constants.APP_KEY;
    }

    /**
     * 返回
     */
    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history. The activity closes only when there is
        // nothing left to go back to.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public NMActionHandler getNMActionHandler() {
        // The token key is passed only when the user is logged in, otherwise null. Both class-name
        // arguments name this activity.
        NMActionHandler nmAction = new NMActionHandler(null, null, mAccountManager.isLogin() ? AccountHelper.getTokenKey(mAccountManager) : null)
                .buildClassName(WebViewBarActivity.class.getCanonicalName(), WebViewBarActivity.class.getCanonicalName());
        nmAction.setAction(getTakePhotoAction());

        NMActionHandler.setCurrentContext(this);
        return nmAction;
    }

    private void doPhotoChoice(final String callbackJs) {
        // The file Uri and the callback are stored before the dialog opens so that
        // onActivityResult can use them after the camera or gallery returns.
        imageUri = Uri.fromFile(Util.getOutputMediaFile());
        mTempCallbackJS = callbackJs;

        final Dialog dialog = new BaseDialog(this, GetResource.getStyleResource("nmgc_dialog_center"));
        dialog.setContentView(GetResource.getLayoutResource("nmgc_alert_two_choice"));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

        final TextView choice1 = (TextView) dialog.findViewById(GetResource.getIdResource("nmgc_alert_two_choice1"));
        final TextView choice2 = (TextView) dialog.findViewById(GetResource.getIdResource("nmgc_alert_two_choice2"));

        View.OnClickListener OCL = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Buttons are told apart by resource id. Either choice dismisses the dialog after
                // launching its picker.
                if (v.getId() == GetResource.getIdResource("nmgc_alert_two_choice1")) {
                    UserInfo.doTakePhoto(WebViewBarActivity.this, imageUri, REQUEST_START_CAMERA_CODE);
                } else if (v.getId() == GetResource.getIdResource("nmgc_alert_two_choice2")) {
                    UserInfo.doPickPhotoFromGallery(WebViewBarActivity.this, imageUri, REQUEST_PHOTO_CODE);
                }

                dialog.dismiss();
            }
        };

        choice1.setOnClickListener(OCL);
        choice2.setOnClickListener(OCL);

    }

    private NMActionHandler.Action getTakePhotoAction() {
        return new NMActionHandler.Action() {
            @Override
            public void onAction(String jsonString) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    // Only a photoChoice action with a non-empty params string goes on; params
                    // holds the name of the page function to call back. Bad JSON or a missing key
                    // ends in the catch, and nothing is launched.
                    if (json.getString("aciontName") == null) {
                        return;
                    }
                    if (!json.getString("aciontName").equals("photoChoice")) {
                        return;
                    }
                    String callback = json.getString("params");
                    if (TextUtils.isEmpty(callback)) {
                        return;
                    }

                    doPhotoChoice(callback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception raised while handling a result is caught and dropped, so a failure here
        // ends silently.
        try {
            super.onActivityResult(requestCode, resultCode, data);

            // A camera result is sent on to cropping, which reports back under REQUEST_PHOTO_CODE
            // and so reaches the branch below.
            if (requestCode == REQUEST_START_CAMERA_CODE && resultCode == RESULT_OK) {
                Util.cropImageUri(this, imageUri, REQUEST_PHOTO_CODE);
            }

            if (requestCode == REQUEST_PHOTO_CODE && resultCode == RESULT_OK) {

                Bitmap headBitmap = Util.decodeUriAsBitmap(this, imageUri);
                if (headBitmap == null) {
                    return;
                }

                // Calls the saved page function with the image as a Base64 string. For example,
                // the callback "onPic" yields "javascript:onPic('<base64>');".
                String jsLine = JAVASCRIPT_PATH + mTempCallbackJS + "('" + Util.getBitmapStrBase64(headBitmap) + "');";
                mWebView.loadUrl(jsLine);

            }

            // file chooser result from the chrome client
            if (requestCode == 16) {
                // A null intent or a non-OK result passes null, and the chrome client is still
                // notified.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                mNMChromeClient.notifyFileResult(result);
            }

        } catch (Exception e) {
        }
    }

}
