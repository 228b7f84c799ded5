/*
 * Shows the registration terms page in a WebView inside a dialog that closes on an outside touch.
 * onCreate inflates the layout, shows a loading indicator, then configures the WebView and loads a
 * page chosen by the default locale's country. The indicator is removed once the page's title
 * arrives.
 */
package com.nearme.gamecenter.open.core.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nearme.gamecenter.open.core.util.GetResource;
import com.oppo.usercenter.opensdk.UCURLProvider;

import java.util.Locale;

/**
 * 注册页面的条款
 */
public class RegWarningClauseDia extends BaseDialog {

	private WebView webView;
	

	public RegWarningClauseDia(Context context, int theme) {
		super(context, GetResource.getStyleResource("nmgc_auto_login_dialog_center"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource
				.getLayoutResource("nmgc_show_waring_clause_dia_layout"));
		// 点击直接取消
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		initView();
		// Must follow initView, which finds webView.
		preperForWebView();
	}

	/**
	 * init dialog view
	 */
	private void initView() {
		webView = (WebView) findViewById(GetResource
				.getIdResource("wv_web"));
		showLoading("");
	}
	
	/**
	 * prepare for web view client and something else.
	 */
	private void preperForWebView() {
		webView.getSettings().setSupportZoom(false);
		// Keeps every link inside this WebView by loading it here and reporting the URL as
		// handled.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// The arrival of a title serves as the signal that the page has loaded.
				dismissLoading();
				super.onReceivedTitle(view, title);
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		String url = getLoadUrl();
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	/**
	 * get url according to various locale.
	 */
	private String getLoadUrl() {
		int vsCode = 300;
		// check location
		String loadUrl = null;
		if (Locale.getDefault().getCountry().equals("CN")) {
			loadUrl = UCURLProvider.getUserCenterDoc() + "document/" + vsCode
					+ "/register_simple.html";
		} else if (Locale.getDefault().getCountry().equals("TW")) {
			loadUrl = UCURLProvider.getUserCenterDoc() + "document/" + vsCode
					+ "/register_traditional.html";
		} else if (Locale.getDefault().getCountry().equals("US")) {
			loadUrl = UCURLProvider.getUserCenterDoc() + "document/" + vsCode
					+ "/register_english.html";
		} else {
			loadUrl = UCURLProvider.getUserCenterDoc() + "document/" + vsCode
					+ "/register_simple.html";
		}
		return loadUrl;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the dialog and still falls through to the superclass; search is consumed and
		// does nothing.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				this.dismiss();
			}
			break;
			case KeyEvent.KEYCODE_SEARCH: {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
