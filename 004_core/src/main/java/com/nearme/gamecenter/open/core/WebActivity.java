/*
 * Shows a web page under the second-level top bar, picking its address from the intent's "type"
 * extra and adding login details to it. onCreate sets noFullScreen before super.onCreate, inflates
 * the layout, wires the WebView, loader and JS bridge in initView, and only then calls loadUrl,
 * which needs mWebView. Both the loader's error hint and the bar's refresh button reload the page,
 * and back walks the WebView history first. Camera results (request 1001) go back to the page's JS
 * callback as Base64, and file-chooser results (request 16) go to the chrome client.
 */
package com.nearme.gamecenter.open.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.webview.NMActionHandler;
import com.nearme.gamecenter.webview.NMChromeClient;
import com.nearme.gamecenter.webview.NMWebViewClient;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.oauth.util.Util;

/**
 * 网页界面
 * 
 * 
 */
public class WebActivity extends SecondBarActivity {

	/**
	 * Kept so the error-hint click can clear its error state before reloading.
	 */
	private NMWebViewClient mNMWebViewClient;
	/**
	 * Kept so onActivityResult can hand file-chooser results to it.
	 */
	private NMChromeClient mNMChromeClient;

	private WebView mWebView;
	private String mUrl;
	private NMActionHandler mActionHandler;

	/**
	 * Covers the page while it loads or fails; the same instance is given to NMWebViewClient.
	 */
	private FullLoader mFullLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		noFullScreen = true;
		super.onCreate(savedInstanceState);
		setContentView(GetResource.getLayoutResource("activity_webview_bar"));

		initView();
		loadUrl();
	}

	/**
	 * The "type" extra defaults to 0, which matches none of FORUM (1), ACTIVITY_CENTER (2) or
	 * OTHER (3). In that case mUrl stays null and the activity finishes without loading anything.
	 */
	private void loadUrl() {
		// 判断类型，如有当前页面有登录态需要处理，分发处理，一般url后面都拼接上token,sercet等逻辑
		mType = getIntent().getIntExtra("type", 0);

		if (mType == ACTIVITY_CENTER) { // 活动
			// With no access token an empty string is passed, so the page still gets a param
			// value.
			mUrl = new StringBuilder(String.valueOf(URLProvider.PROMOTION_SERVER)).append("?param=")
					.append(NMActionHandler.getWebNeedLoginInfo(getAccessToken() != null ? getAccessToken().getToken() : "")).toString();
		} else if (mType == FORUM) { // 论坛
			setTopBarVisibile(false);
			// The fixed forum address has no "?", so appendForumUrl starts its query with
			// "?token=". It needs a non-null access token.
			mUrl = appendForumUrl("https://bbs.forum.example/forum.php");
		} else if (mType == OTHER) { // 其他
			setTopBarVisibile(false);
			Intent intent = getIntent();
			if (intent != null) {
				mUrl = intent.getStringExtra("url");
				// Always adds "?param=" and then "&Ext-System=", whether or not the passed URL
				// already has a query.
				mUrl = new StringBuilder(String.valueOf(mUrl))
						.append("?param=")
						.append(NMActionHandler.getWebNeedLoginInfo(getAccessToken() != null ? getAccessToken().getToken() : "")).append("&Ext-System=")
						.append(Util.getExtSystemHead(this, ";")).toString();
			}
		}

		if (TextUtils.isEmpty(mUrl)) {
			finish();
		} else {
			mWebView.loadUrl(mUrl);
		}
	}

	private void initView() {
		initSecondBarView();
		mFullLoader = new FullLoader(
				(ViewGroup) findViewById(GetResource.getIdResource("inc_loading_full_root")));
		// Retry clears the client's error flag and temporary error URL before reloading, so the
		// reload is not treated as the old failure.
		mFullLoader.setErrorHintOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		mActionHandler = getNMActionHandler();
		// getNMActionHandler reads mDownloadManager, so it must run after initSecondBarView.
		mWebView.addJavascriptInterface(mActionHandler, "android");
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mNMChromeClient = new NMChromeClient();
		mWebView.setWebChromeClient(mNMChromeClient);
		mNMWebViewClient = new NMWebViewClient(mFullLoader, mWebView);
		mWebView.setWebViewClient(mNMWebViewClient);
	}

	@Override
	protected void onRefresh() {
		if (mWebView != null) {
			mWebView.reload();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.clearCache(true);
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Whenever mApiId is non-zero, callbackOk is called on every stop.
		if (mApiId != 0) {
			callbackOk();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == 1001) {// 返回的图片转Base64后回传给网页的JS回调
				if (resultCode == RESULT_OK) {
					Bitmap headBitmap = data.getParcelableExtra("data");
					if (headBitmap == null) {
						return;
					}
					// mTempCallbackJS is the callback name stored when the page asked for a photo.
					// The result is a call like javascript:cb('<base64>'); run in the page.
					String jsLine = new StringBuilder("javascript:").append(mTempCallbackJS).append("('")
							.append(new String(getBitmapStrBase64(headBitmap))).append("');").toString();
					mWebView.loadUrl(jsLine);
				}
			}
			if (requestCode == 16) {
				// On cancel or with no data, null is still sent, so the chrome client gets an
				// answer either way.
				Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
				mNMChromeClient.notifyFileResult(result);
			}
		} catch (Exception e) {

		}
	}
}
