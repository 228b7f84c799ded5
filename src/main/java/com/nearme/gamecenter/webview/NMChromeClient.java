package com.nearme.gamecenter.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client of the SDK's pages. A page's file input opens the picture picker of the
 * activity showing the page, with request code 16; the activity hands the picked picture (null
 * when none) back through notifyFileResult.
 */
public class NMChromeClient extends WebChromeClient {

	private ValueCallback<Uri[]> mFileCallback;

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		// Only an activity can receive the picker's result, so anything else falls back to
		// WebView's default handling.
		if (!(webView.getContext() instanceof Activity)) {
			return false;
		}
		// Only one callback is held; a second chooser replaces the first.
		mFileCallback = filePathCallback;
		Intent it = new Intent(Intent.ACTION_GET_CONTENT);
		it.addCategory(Intent.CATEGORY_OPENABLE);
		it.setType("image/*");
		((Activity) webView.getContext()).startActivityForResult(it, 16);
		return true;
	}

	public void notifyFileResult(Uri uri) {
		if (mFileCallback != null) {
			mFileCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
			// Cleared because WebView accepts only one answer per callback.
			mFileCallback = null;
		}
	}
}
