/*
 * Shows an activity web page in a dialog. It loads the given url into a WebView after appending
 * login and device parameters, with a close button and a FullLoader for loading and error states.
 * NMWebViewClient reports to mFullLoader, and tapping its error hint clears the client's error
 * state and reloads. The JavaScript bridge is added only when URLProvider accepts the url as its
 * own page.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nearme.gamecenter.open.core.WebViewBarActivity;
import com.nearme.gamecenter.open.core.account.AccountHelper;
import com.nearme.gamecenter.open.core.account.AccountManager;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.webview.NMActionHandler;
import com.nearme.gamecenter.webview.NMChromeClient;
import com.nearme.gamecenter.webview.NMWebViewClient;
import com.nearme.oauth.provider.URLProvider;

/**
 * 活动弹窗
 */
public class NewAdDialog extends BaseDialog {
    /**
     * Supplies the token key passed to the JS bridge and appended to the url.
     */
    private AccountManager mAccountManager;
    /**
     * Rewritten once in initView with the query parameters before loading.
     */
    private String mUrl;

    private WebView mWebview;
    private ImageView mCloseBtn;

    private FullLoader mFullLoader;

    private NMActionHandler mActionHandler;
    private NMChromeClient mNMChromeClient;
    private NMWebViewClient mNMWebViewClient;
    
    public NewAdDialog(Context context, int theme, AccountManager accountManager, String url) {
        super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
        mAccountManager = accountManager;
        mUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back closes the dialog; touches outside do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setContentView(GetResource.getLayoutResource("nmgc_ad_dialog"));
        findView();
        initView();
    }

    private void findView() {
        mWebview = (WebView) findViewById(GetResource.getIdResource("nmgc_ad_webview"));
        mCloseBtn = (ImageView) findViewById(GetResource.getIdResource("nmgc_x"));
        mFullLoader = new FullLoader((ViewGroup) findViewById(GetResource
                .getIdResource("inc_loading_full_root")));
    }

    private void initView() {
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Both class names are WebViewBarActivity, and the token key is encoded with Util.encode
        // before use.
        mActionHandler = new NMActionHandler(null, null, Util.encode(AccountHelper
                .getTokenKey(mAccountManager)))
                .buildClassName(WebViewBarActivity.class.getCanonicalName(),
                WebViewBarActivity.class.getCanonicalName());
        // Color 0 is fully transparent, so the dialog background shows until the page draws.
        mWebview.setBackgroundColor(0); 
        if (URLProvider.isOwnPage(mUrl)) {
            // Only pages accepted by isOwnPage get mActionHandler, exposed to their scripts as
            // window.android.
            mWebview.addJavascriptInterface(mActionHandler, "android");
        }
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview.setHorizontalScrollBarEnabled(false);
        mNMChromeClient = new NMChromeClient();
        mWebview.setWebChromeClient(mNMChromeClient);
        mNMWebViewClient = new NMWebViewClient(mFullLoader, mWebview);
        mWebview.setWebViewClient(mNMWebViewClient);
        // The retry hint clears the client's error flag and stored error url before reloading the
        // current page.
        mFullLoader.setErrorHintOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNMWebViewClient != null) {
                    mNMWebViewClient.setHasErrorPage(false);
                    mNMWebViewClient.setTempErrorUrl("");
                }
                if (mWebview != null) {
                    mWebview.reload();
                }
            }
        });
        // On OnePlus the token comes through AccountHelper and Util.encode; elsewhere it is read
        // unencoded from the current login account, which must then be non-null.
        if (Util.isOnePlus()) {
            // The separator depends on whether the url already has a query: page?id=1 becomes
            // page?id=1&param=..., while page becomes page?param=.... Ext-System, time (current
            // millis) and imei follow in both cases.
            if (mUrl.contains("?")) {
                mUrl = mUrl
                        + "&param="
                        + NMActionHandler.getWebNeedLoginInfo(Util.encode(AccountHelper
                                .getTokenKey(mAccountManager)))
                        + "&Ext-System=" + com.nearme.oauth.util.Util.getExtSystemHead(mContext, ";") + "&time="
                        + System.currentTimeMillis() + "&imei=" + Util.getPhoneImei(mContext);
            } else {

                mUrl = mUrl
                        + "?param="
                        + NMActionHandler.getWebNeedLoginInfo(Util.encode(AccountHelper
                                .getTokenKey(mAccountManager)))
                        + "&Ext-System=" + com.nearme.oauth.util.Util.getExtSystemHead(mContext, ";") + "&time="
                        + System.currentTimeMillis() + "&imei=" + Util.getPhoneImei(mContext);
            }
        } else {
            // Same four parameters as above; only the source of the token differs.
            if (mUrl.contains("?")) {
                mUrl = mUrl
                        + "&param="
                        + NMActionHandler.getWebNeedLoginInfo(mAccountManager
                                .getCurrentLoginAccount().getTokenKey())
                        + "&Ext-System=" + com.nearme.oauth.util.Util.getExtSystemHead(mContext, ";") + "&time="
                        + System.currentTimeMillis() + "&imei=" + Util.getPhoneImei(mContext);
            } else {

                mUrl = mUrl
                        + "?param="
                        + NMActionHandler.getWebNeedLoginInfo(mAccountManager
                                .getCurrentLoginAccount().getTokenKey())
                        + "&Ext-System=" + com.nearme.oauth.util.Util.getExtSystemHead(mContext, ";") + "&time="
                        + System.currentTimeMillis() + "&imei=" + Util.getPhoneImei(mContext);
            }
        }

        // Loaded only after the clients, bridge and loader are in place, so progress and errors of
        // the first load are reported.
        mWebview.loadUrl(mUrl);
    }
}
