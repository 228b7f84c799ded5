/*
 * Shows an activity's detail page in a WebView, with a bottom bar for one game whose download
 * state stays in step with the download manager. onCreate builds the views, reads the intent
 * through initIntent (which may add login details to mUrl), and then runs initData to fetch the
 * game off the UI thread and load the page. Last, it registers mDownloadInterface, which onDestroy
 * removes again. The fetched game becomes statusDownload, which the download button, the page's
 * beginDownload call and the download callbacks all read and update. Separate loaders track the
 * page and the game info, each with its own retry.
 */
package com.nearme.gamecenter.open.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.download.DownloadInterface;
import com.nearme.gamecenter.download.DownloadManager;
import com.nearme.gamecenter.download.SimpleDownloadManager;
import com.nearme.gamecenter.open.core.model.Configuration;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.model.Game;
import com.nearme.gamecenter.open.core.model.RankDownloadStatusHolder;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.MessageUtil;
import com.nearme.gamecenter.webview.NMActionHandler;
import com.nearme.gamecenter.webview.NMChromeClient;
import com.nearme.gamecenter.webview.NMWebViewClient;
import com.nearme.oauth.open.AccountAgent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * 活动详情页面
 * 
 * 
 */
public class ActiveDetailActivity extends SecondBarActivity implements NMActionHandler.ExtraHandler {

	private WebView mWebView;
	private TextView bottomGameName;
	private TextView bottomGameSize;
	private ImageView bottomGameIcon;
	/**
	 * Stays null until the game fetch succeeds, so every reader checks it first.
	 */
	private RankDownloadStatusHolder statusDownload;
	private NMWebViewClient mNMWebViewClient;
	private NMChromeClient mNMChromeClient;

	/**
	 * Loader over the web page; its retry reloads the WebView.
	 */
	private FullLoader mWebLoader;
	/**
	 * Loader over the bottom game bar; its retry runs initData again.
	 */
	private FullLoader mGameInfoLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpViews();
		initIntent();
		initData();
		mDownloadManager.registerListener(mDownloadInterface);
	}

	/**
	 * Without a package name only the error hint is shown: no fetch, no page load and no title. A
	 * retry repeats the whole method, so it reloads mUrl as well as refetching the game.
	 */
	private void initData() {
		if (TextUtils.isEmpty(mPackageName)) {
			mGameInfoLoader.showErrorHint();
			return;
		}
		tryGetGameInfo(mPackageName);
		if (mUrl != null) {
			mWebView.loadUrl(mUrl);
		}
		if (mTitle != null) {
			setSecondBarTitleText(mTitle);
		}
	}

	/**
	 * Runs the request on the shared executor and reports back through h. Only resultCode 1001
	 * with a first game counts as success. An empty "games" array makes get(0) throw, and that,
	 * like a missing login account or bad JSON, ends in the catch and sends a failure.
	 */
	private void tryGetGameInfo(final String packageName) {
		mGameInfoLoader.showLoading();
		final Handler h = MessageUtil.getCommonHandler(new MessageUtil.CommonHDCallback() {
			@Override
			public void onSuccess(Bundle data) {
				mGameInfoLoader.dismiss();
				// statusDownload is set on the worker thread before sendOkToHandler. It is checked
				// again here so a missing holder shows the error hint instead of an empty bar.
				if (statusDownload == null) {
					mGameInfoLoader.showErrorHint();
				} else {
					insertBottomInfo();
				}
			}

			@Override
			public void onFailure(Bundle data) {
				mGameInfoLoader.showErrorHint();
			}
		});
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					String result = AccountAgent.getInstance().requestGetMyGame(mContext, getAccessToken(),
							Configuration.SDK_VERSION_CODE, mAccountManager.getCurrentLoginAccount().getUid(),
							packageName);
					JSONObject json = new JSONObject(result);
					int resultCode = json.getInt("resultCode");
					if (resultCode == 1001) {
						List<Game> games = parseGames(json);
						Game game = games.get(0);
						if (game != null) {
							statusDownload = new RankDownloadStatusHolder(game);
							// The cast requires mDownloadManager to be a SimpleDownloadManager,
							// which initSecondBarView assigns.
							statusDownload.parseStatus((SimpleDownloadManager) mDownloadManager);
							MessageUtil.sendOkToHandler(h);
						} else {
							MessageUtil.sendFailToHandler(h);
						}
					} else {
						MessageUtil.sendFailToHandler(h);
					}
				} catch (Exception e) {
					MessageUtil.sendFailToHandler(h);
				}
			}
		};
		mGCInternal.getExecutorService().execute(r);
	}

	@Override
	protected void onRefresh() {
		if (mWebView != null) {
			mWebView.reload();
		}
	}

	/**
	 * Hands the current download info and status to downloadOperation, which decides what to do
	 * for that status. It ignores its view argument, so beginDownload can call it with null.
	 */
	private View.OnClickListener DOWNLOAD_OCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (statusDownload != null) {
				mDownloadManager.downloadOperation(statusDownload.downloadInfo, statusDownload.currentStatus);
				switch (statusDownload.currentStatus) {
				default:
					break;
				}
			}
		}
	};

	/**
	 * A page's download of this page's game does what the download button does.
	 */
	@Override
	public String beginDownload(String packageName) {
		// Returns M_FAIL until the game has loaded, or when the page names a different package
		// than this screen's.
		if (statusDownload == null || !packageName.equals(mPackageName)) {
			return NMActionHandler.M_FAIL;
		}
		// The click is posted to the UI thread because it leads to view updates.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DOWNLOAD_OCL.onClick(null);
			}
		});
		return NMActionHandler.M_SUCCESS;
	}

	@Override
	public void openGameWithId(String packageName, int gameId) {
	}

	@Override
	public void onEvent(Context context, String eventPackageName, String eventStatFrom) {
	}

	/**
	 * Fetches the game icon over HTTP in the background. Any URL or I/O error is printed and gives
	 * a null bitmap, which onPostExecute still hands to the ImageView.
	 */
	private class ImageUrlAsyncTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			HttpURLConnection conn = null;
			try {
				String url = params[0];
				conn = (HttpURLConnection) new URL(url).openConnection();
				InputStream is = new BufferedInputStream(conn.getInputStream());
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (ActiveDetailActivity.this.bottomGameIcon != null) {
				ActiveDetailActivity.this.bottomGameIcon.setImageBitmap(result);
			}
		}
	}

	private void insertBottomInfo() {
		if (statusDownload != null && statusDownload.game != null) {
			// The placeholder is shown at once and replaced when the icon download finishes.
			bottomGameIcon.setImageResource(GetResource.getDrawableResource("activity_main_icon_bg"));
			
			new ImageUrlAsyncTask().execute(statusDownload.game.iconUrl);
			bottomGameName.setText(statusDownload.game.name);
			bottomGameSize.setText(statusDownload.game.getSizeString());
			// statusDownload.icon is used only after parseViewRoot has been given the status box
			// root, and display then draws the current status.
			statusDownload.parseViewRoot((ViewGroup) findViewById(GetResource
					.getIdResource("game_download_status_box_root")));
			statusDownload.icon.setOnClickListener(DOWNLOAD_OCL);
			statusDownload.display();
		}
	}

	private void setUpViews() {
		setContentView(GetResource.getLayoutResource("activity_active_details"));
		initSecondBarView();
		// The page loader is looked up inside the web view root, and the game loader is looked up
		// in the whole layout.
		mWebLoader = new FullLoader(
				(ViewGroup) ((ViewGroup) findViewById(GetResource.getIdResource("active_detail_webview_root")))
						.findViewById(GetResource.getIdResource("inc_loading_full_root1")));
		mGameInfoLoader = new FullLoader(
				(ViewGroup) findViewById(GetResource.getIdResource("inc_loading_full_root2")));
		mWebLoader.setErrorHintOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNMWebViewClient != null) {
					mNMWebViewClient.setHasErrorPage(false);
					mNMWebViewClient.setTempErrorUrl("");
				}
				mWebView.reload();
			}
		});
		mGameInfoLoader.setErrorHintOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
			}
		});
		mWebView = (WebView) findViewById(GetResource.getIdResource("activity_active_webview"));
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Set before the bridge is created and added to the WebView.
		NMActionHandler.setCurrentContext(this);
		mNMWebViewClient = new NMWebViewClient(mWebLoader, mWebView);
		mWebView.setWebViewClient(mNMWebViewClient);
		mNMChromeClient = new NMChromeClient();
		mWebView.setWebChromeClient(mNMChromeClient);
		// This class implements ExtraHandler, so getNMActionHandler passes it on. That is how the
		// page's beginDownload reaches this screen.
		mWebView.addJavascriptInterface(getNMActionHandler(), "android");

		bottomGameIcon = (ImageView) findViewById(GetResource
				.getIdResource("game_info_icon"));
		bottomGameName = (TextView) findViewById(GetResource
				.getIdResource("game_info_name"));
		bottomGameSize = (TextView) findViewById(GetResource
				.getIdResource("game_info_hint"));
	}

	private DownloadInterface mDownloadInterface = new DownloadInterface() {

		@Override
		public void onUpdateProgress(String packageName, double added, double downloaded, double total) {
			if (statusDownload != null && mPackageName != null && mPackageName.equals(packageName)) {
				// Example: downloaded 512 and total 2048 give 25. A result of 0 keeps the previous
				// percent.
				int currentProgress = (int) ((downloaded / total) * 100);
				if (currentProgress > 0) {
					statusDownload.percent = currentProgress;
				}
				// Any progress event for this package marks the download as started.
				statusDownload.currentStatus = DownloadManager.DownloadStatus.DOWNLOAD_STATUS_STARTED;
				statusDownload.display();
			}
		}

		@Override
		public void onStatusCountChanged(int currentDownloadingNumber) {
			// Updates the download badge in the top bar.
			showDownloadingCount(currentDownloadingNumber);
		}

		@Override
		public void onStatusChanged(String packageName, int status) {
			if (statusDownload != null && mPackageName != null && mPackageName.equals(packageName)) {
				// status is used as an index into DownloadStatus.values(), so it must be a valid
				// ordinal.
				statusDownload.currentStatus = DownloadManager.DownloadStatus.values()[status];
				statusDownload.display();
			}
		}

		@Override
		public void onFailure(String packageName, Exception e) {
			if (statusDownload != null && mPackageName != null && mPackageName.equals(packageName)) {
				statusDownload.currentStatus = DownloadManager.DownloadStatus.DOWNLOAD_STATUS_FAILED;
				statusDownload.display();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDownloadManager != null) {
			// Removes the listener so the manager no longer calls into the destroyed screen.
			mDownloadManager.removeListenter(mDownloadInterface);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == 1001) {// 返回的图片转Base64后回传给网页的JS回调
				if (resultCode == RESULT_OK) {
					Bitmap headBitmap = data.getParcelableExtra("data");
					if (headBitmap == null) {
						return;
					}
					// Builds javascript:cb('<base64>'); from the callback name stored when the
					// page asked for a photo.
					String jsLine = new StringBuilder("javascript:").append(mTempCallbackJS).append("('")
							.append(getBitmapStrBase64(headBitmap)).append("');").toString();
					mWebView.loadUrl(jsLine);
				}
			}
			if (requestCode == 16) {
				// On cancel or with no data, null is still forwarded to the chrome client.
				Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
				mNMChromeClient.notifyFileResult(result);
			}
		} catch (Exception e) {

		}
	}
}
