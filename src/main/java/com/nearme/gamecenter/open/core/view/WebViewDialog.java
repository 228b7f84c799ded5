/*
 * Shows a web page inside a dialog, built from a token and a system header. onCreate wires a
 * full-screen loader, a JavaScript bridge, and chrome and web view clients to one WebView, then
 * loads the page. The loader's error hint resets the web view client's error state and reloads the
 * page. That client is kept in a field so the hint's listener can reach it.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nearme.gamecenter.open.core.ActiveDetailActivity;
import com.nearme.gamecenter.open.core.WebViewBarActivity;
import com.nearme.gamecenter.open.core.dialog.BaseDialog;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.webview.NMActionHandler;
import com.nearme.gamecenter.webview.NMChromeClient;
import com.nearme.gamecenter.webview.NMWebViewClient;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.oauth.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点击广告的对话框
 *
 */
public class WebViewDialog extends BaseDialog {

	public WebViewDialog(Context context) {
		super(context, GetResource.getStyleResource("nmgc_common_dialog"));
	}

	/**
	 * Stays empty when the one-argument constructor is used; the action handler and the page URL
	 * are both built from it.
	 */
	private String token = "";

	public WebViewDialog(Context context,String token) {
		super(context, GetResource.getStyleResource("nmgc_common_dialog"));
		this.token = token;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetResource.getLayoutResource("nmgc_float_webview"));
		// Unlike the other dialogs, a tap outside does not dismiss this one.
		setCanceledOnTouchOutside(false);
		final WebView mWebView = (WebView) findViewById(GetResource.getIdResource("nmgc_float_webview"));

		FullLoader mFullLoader = new FullLoader((ViewGroup) findViewById(GetResource.getIdResource("inc_loading_full_root")));

		NMActionHandler mActionHandler = new NMActionHandler(null, null,token).buildClassName(WebViewBarActivity.class.getCanonicalName(),
				ActiveDetailActivity.class.getCanonicalName());

		mActionHandler.setAction(new NMActionHandler.Action() {
			@Override
			public void onAction(String actionData) {
				try {
					// 只识别选图动作，读取其回调参数
					JSONObject jsonObject = new JSONObject(actionData);
					// With org.json, getString throws when the key is missing rather than
					// returning null, so an action with no name ends in the catch below.
					if ((jsonObject.getString(NMActionHandler.ACTION_NAME) != null)
							&& jsonObject.getString(NMActionHandler.ACTION_NAME).equals(NMActionHandler.ACTION_PHOTO_CHOICE)) {
						String callback = jsonObject.getString(NMActionHandler.ACTION_PARAMS);
						TextUtils.isEmpty(callback);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
		// Page scripts reach the handler under the name "android"; it is added before loadUrl so
		// the first page load already sees it.
		mWebView.addJavascriptInterface(mActionHandler, "android");

		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		NMChromeClient mNMChromeClient = new NMChromeClient();
		mWebView.setWebChromeClient(mNMChromeClient);
		// Stored in the field rather than a local so the refresh listener below can reset its
		// error state.
		mNMWebViewClient = new NMWebViewClient(mFullLoader, mWebView);
		mWebView.setWebViewClient(mNMWebViewClient);
		// 刷新事件
		mFullLoader.setErrorHintOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the client's error flag and temporary error URL before reloading the
				// current page.
				if (WebViewDialog.this.mNMWebViewClient != null) {
					WebViewDialog.this.mNMWebViewClient.setHasErrorPage(false);
					WebViewDialog.this.mNMWebViewClient.setTempErrorUrl("");
				}
				if (mWebView != null) {
					mWebView.reload();
				}
			}
		});

		// The query carries the token-based login info as "param" and the system header, with its
		// parts joined by ";", as "Ext-System".
		mWebView.loadUrl(URLProvider.GC_WEB_AD_URL + "?param="
				+ NMActionHandler.getWebNeedLoginInfo(token) + "&Ext-System="
				+ Util.getExtSystemHead(getContext(), ";"));
	}

	/**
	 * Null until onCreate runs, which is why the refresh listener checks it first.
	 */
	private NMWebViewClient mNMWebViewClient = null;
}
