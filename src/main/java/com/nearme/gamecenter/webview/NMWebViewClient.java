/*
 * Maps WebView page events onto the IFullLoader overlay: each page start shows loading, a normal
 * finish reveals the WebView and dismisses the overlay, and a load error hides the WebView.
 * onReceivedError records the failing URL, and when that same URL later starts or finishes,
 * error() stops the load, clears history and shows the error hint. Own-page links load in place,
 * while other links go to an external app.
 */
package com.nearme.gamecenter.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nearme.oauth.provider.URLProvider;

public class NMWebViewClient extends WebViewClient {
	private IFullLoader mFullLoader;
	private WebView mWebView;

	/**
	 * loader and webView must be non-null, because both are used right away.
	 */
	public NMWebViewClient(IFullLoader loader, WebView webView) {
		this.mFullLoader =  loader;
		this.mWebView = webView;
		mFullLoader.setLoadingFloat(true);
		mFullLoader.setLoadingRootBGEnable(true);
		initWebViewSettings(mWebView.getSettings());
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebViewSettings(WebSettings settings) {
		settings.setJavaScriptEnabled(true);// 让JavaScript可用
		settings.setSupportZoom(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setDefaultTextEncodingName("utf-8");
		// LOAD_NO_CACHE fetches every page from the network instead of the cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setNeedInitialFocus(true);
	}

	/**
	 * Set by onReceivedError and cleared only through setHasErrorPage, so the recorded URL keeps
	 * triggering error() on later loads until the host resets it.
	 */
	private boolean hasErrorPage = false;
	private String tempErrorUrl = "";
	public void setHasErrorPage(boolean hasError){
		hasErrorPage = hasError;
	}
	
	public void setTempErrorUrl(String errorUrl){
		tempErrorUrl = errorUrl;
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if(mFullLoader != null) {
			mFullLoader.showLoading();
		}
		if(hasErrorPage && tempErrorUrl.equals(url)){
			error(view);
		}
	}

	private void error(WebView view) {
		view.stopLoading();
		view.clearHistory();
		view.clearView();
		if(mFullLoader != null){
			mFullLoader.showErrorHint();
		}
	}

	public void onPageFinished(WebView view, String url) {
		if(hasErrorPage && tempErrorUrl.equals(url)){
			error(view);
		}else{
			mWebView.setVisibility(View.VISIBLE);
			if(mFullLoader != null) {
				mFullLoader.dismiss();
			}
		}
	}

	public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
		hasErrorPage = true;
		mWebView.setVisibility(View.INVISIBLE);
		tempErrorUrl = failingUrl;
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Both branches return true, so the WebView never follows a link on its own; own pages are
		// reloaded explicitly through loadUrl.
		if (URLProvider.isOwnPage(url)) {
			view.loadUrl(url);
		} else {
			try {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
		String host, String realm) {
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}
	
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		super.onReceivedSslError(view, handler, error);
	}
}
