/*
 * Drives a FullLoader overlay around WebView page loads: the constructor configures the loader and
 * WebView settings, each page start shows loading, and each finish either reveals the WebView and
 * dismisses the loader or shows an error hint. onReceivedError records the failing URL and hides
 * the WebView, so a later start or finish for that same URL goes to error() instead. That error
 * state lives in hasErrorPage and tempErrorUrl, which callers can also set.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nearme.gamecenter.open.R;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.util.Util;

public class NMWebViewClient extends WebViewClient {

	private FullLoader mFullLoader;
	private Context mContext;
	private WebView mWebView;

	public NMWebViewClient(FullLoader loader, Context context, WebView webView) {
		mFullLoader = loader;
		mContext = context;
		mWebView = webView;
		mFullLoader.setLoadingFloat(true);
		mFullLoader.setLoadingRootBGEnable(true);
		initWebViewSettings(mWebView.getSettings());
	}

	private void initWebViewSettings(WebSettings settings) {
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setNeedInitialFocus(true);
	}

	/**
	 * Paired with tempErrorUrl; nothing in this class sets it back to false, so resetting needs
	 * setHasErrorPage(false).
	 */
	private boolean hasErrorPage = false;

	private String tempErrorUrl = "";

	public void setHasErrorPage(boolean hasError) {
		hasErrorPage = hasError;
	}

	public void setTempErrorUrl(String url) {
		tempErrorUrl = url;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		mFullLoader.showLoading();
		// Reloading a URL that already failed is stopped here, before content renders.
		if (hasErrorPage && tempErrorUrl.equals(url)) {
			error(view);
		}
		Util.dout("begin to load url : " + url);
	}

	/**
	 * Clearing history and the drawn view keeps Back from returning to the broken page.
	 */
	private void error(WebView view) {
		view.stopLoading();
		view.clearHistory();
		view.clearView();
		mFullLoader.showErrorHint(mContext.getString(R.string.nmgc_global_loading_error_click));
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Example: after an error on "a", finishing "a" shows the error, while finishing "b"
		// reveals the page.
		if (hasErrorPage && tempErrorUrl.equals(url)) {
			error(view);
		} else {
			mWebView.setVisibility(View.VISIBLE);
			mFullLoader.dismiss();
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		hasErrorPage = true;
		mWebView.setVisibility(View.GONE);
		tempErrorUrl = failingUrl;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		super.onReceivedSslError(view, handler, error);
	}

}
