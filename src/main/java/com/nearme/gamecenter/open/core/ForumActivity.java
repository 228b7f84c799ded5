/*
 * Shows the web page named by the starting intent's "url" extra in a WebView with JavaScript
 * enabled.
 */
package com.nearme.gamecenter.open.core;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nearme.gamecenter.open.R;

public class ForumActivity extends BaseActivity {
    private WebView mWebView;

    private WebSettings mWebSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nmgc_forum);
        setUpViews();
        Intent it = getIntent();
        String url = it.getStringExtra("url");
        // A missing or empty url loads nothing, so the WebView stays blank.
        if (!TextUtils.isEmpty(url)) {
            System.out.println(url);
            mWebView.loadUrl(url);
        }
    }

    private void setUpViews() {
        mWebView = (WebView) findViewById(R.id.nmgc_forum_webview);
        // setUpViews must run before onCreate calls loadUrl, because it looks up mWebView and sets
        // its client and settings.
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
    }

}
