/*
 * Base class for second-level screens. It wires the top bar (back, refresh, download badge), reads
 * the shared intent extras, and builds the URLs, JS bridge and game list its subclasses use.
 * initSecondBarView must run after setContentView, because it looks up the bar views, and before
 * getNMActionHandler, which passes on the mDownloadManager it sets. Subclasses override onRefresh
 * for the refresh button. mTempCallbackJS is set here when a page asks for a photo and read back
 * in the subclasses' onActivityResult.
 */
package com.nearme.gamecenter.open.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nearme.gamecenter.download.DownloadManager;
import com.nearme.gamecenter.download.SimpleDownloadManager;
import com.nearme.gamecenter.open.core.model.Game;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.ViewUtil;
import com.nearme.gamecenter.webview.NMActionHandler;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二级页面的顶部栏
 * 
 */
public class SecondBarActivity extends BaseActivity {
	/**
	 * Values of the "type" extra. Its default of 0 matches none of them.
	 */
	public final static int FORUM = 1;
	public final static int ACTIVITY_CENTER = 2;
	public final static int OTHER = 3;

	private View backIcon;

	private View downloadManage;

	private Animation ballAnimation;

	private TextView downloadNum;

	private TextView titleText;
	private ImageView mRefresh;

	private ViewGroup downloadManageRoot;

	private ViewGroup mainTabRoot;
	
	protected String mUrl;
	protected String mTitle;
	protected int mType;
	protected String mPackageName;
	protected DownloadManager mDownloadManager;
	protected String mTempCallbackJS;

	/**
	 * 点击二级栏刷新按钮时调用，子类重写实现
	 * 
	 */
	protected void onRefresh() {
	}

	/**
	 * A FORUM url gets token, secret and appKey added, and an ACTIVITY_CENTER url gets param
	 * added. Any other type keeps the url as passed.
	 */
	protected void initIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			mUrl = intent.getStringExtra("url");
			mPackageName = intent.getStringExtra("packageName");
			mTitle = intent.getStringExtra("title");
			mType = getIntent().getIntExtra("type", 0);
			// 处理参数
			if (mType == FORUM) {
				// appendForumUrl calls url.contains, so a FORUM intent must carry a "url" extra.
				mUrl = appendForumUrl(mUrl);
			} else if (mType == ACTIVITY_CENTER) {
				mUrl = appendActUrl(mUrl);
			}
		}
	}

	protected void initSecondBarView() {
		mDownloadManager = SimpleDownloadManager.getInstance(this);
		mainTabRoot = (ViewGroup) findViewById(GetResource.getIdResource("main_tab_top_bar"));
		backIcon = findViewById(GetResource.getIdResource("main_tab_top_back_area"));
		backIcon.setOnClickListener(mSecondBarOCL);
		downloadManage = findViewById(GetResource.getIdResource("main_tab_title_bar_download_manage"));
		downloadManage.setOnClickListener(mSecondBarOCL);
		ballAnimation = AnimationUtils.loadAnimation(this, GetResource.getAnimResource("scale_ball"));
		downloadNum = (TextView) findViewById(GetResource.getIdResource("main_tab_title_bar_download_manage_number"));
		titleText = (TextView) findViewById(GetResource.getIdResource("main_tab_title_bar_text"));
		mRefresh = (ImageView) findViewById(GetResource.getIdResource("main_tab_title_bar_setting"));
		mRefresh.setOnClickListener(mSecondBarOCL);
		downloadManageRoot = (ViewGroup) findViewById(GetResource.getIdResource("main_tab_title_bar_download_manage_root"));
		// Shows the count of downloads already running when the bar is first built.
		showDownloadingCount(mDownloadManager.getCurrentDownloadingNumber());
	}

	protected void showDownloadingCount(int currentDownloadingNumber) {
		if (downloadNum != null) {
			if (currentDownloadingNumber > 0) {
				// Example: 3 shows "3" and 12 shows "N". Zero or less hides the badge.
				downloadNum.setText(currentDownloadingNumber > 9 ? "N" : Integer.toString(currentDownloadingNumber));
				downloadNum.setVisibility(View.VISIBLE);
				downloadNum.startAnimation(ballAnimation);
			} else {
				downloadNum.setText("0");
				downloadNum.setVisibility(View.GONE);
			}
		}
	}

	protected void setSecondBarTitleText(String text) {
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	/**
	 * Needs initSecondBarView to have run, since downloadManageRoot is set there.
	 */
	protected void setDownloadIconVisible(boolean download) {
		if (download) {
			downloadManageRoot.setVisibility(View.VISIBLE);
		} else {
			downloadManageRoot.setVisibility(View.GONE);
		}
	}

	/**
	 * Desc: 二级栏点击事件
	 */
	private View.OnClickListener mSecondBarOCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (backIcon == v) {
				finish();
			} else if (downloadManage == v) {
			} else if (mRefresh == v) {
				onRefresh();
			}
		}
	};

	/**
	 * Picks the separator by whether a query exists: "a?b=1" becomes "a?b=1&param=…" and "a"
	 * becomes "a?param=…". With no access token, an empty token is encoded.
	 */
	protected String appendActUrl(String url) {
		if (url.contains("?")) {
			return new StringBuilder(url).append("&param=")
					.append(NMActionHandler.getWebNeedLoginInfo(getAccessToken() != null ? getAccessToken().getToken() : "")).toString();
		} else {
			return new StringBuilder(url).append("?param=")
					.append(NMActionHandler.getWebNeedLoginInfo(getAccessToken() != null ? getAccessToken().getToken() : "")).toString();
		}
	}

	/**
	 * Same separator rule as appendActUrl, but it reads the token and secret directly, so an
	 * access token is required.
	 */
	protected String appendForumUrl(String url) {
		AccessToken accessToken = getAccessToken();
		if (url.contains("?")) {
			return new StringBuilder(url).append("&token=").append(accessToken.getToken()).append("&secret=")
					.append(accessToken.getSecret()).append("&appKey=").append(Constants.APP_KEY).toString();
		} else {
			return new StringBuilder(url).append("?token=").append(accessToken.getToken()).append("&secret=")
					.append(accessToken.getSecret()).append("&appKey=").append(Constants.APP_KEY).toString();
		}
	}

	/**
	 * Needs initSecondBarView to have run, since mainTabRoot is set there.
	 */
	protected void setTopBarVisibile(boolean visible) {
		mainTabRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * The page bridge; a page's photo choice takes a picture (request 1001) for the named JS callback.
	 */
	protected NMActionHandler getNMActionHandler() {
		// The handler gets this activity as ExtraHandler only when the subclass implements it, and
		// null otherwise. It requires a non-null access token.
		NMActionHandler handler = new NMActionHandler(mDownloadManager,
				this instanceof NMActionHandler.ExtraHandler ? (NMActionHandler.ExtraHandler) this : null, getAccessToken().getToken())
				.buildClassName(WebViewBarActivity.class.getCanonicalName(), ActiveDetailActivity.class.getCanonicalName());
		handler.setAction(new NMActionHandler.Action() {
			@Override
			public void onAction(String action) {
				try {
					JSONObject json = new JSONObject(action);
					// Only the photo-choice action is handled; other actions are ignored, and bad
					// JSON is printed and dropped. The params string is kept as the JS callback
					// name, and request 1001 is the code the subclasses' onActivityResult waits
					// for.
					if (NMActionHandler.ACTION_PHOTO_CHOICE.equals(json.optString(NMActionHandler.ACTION_NAME))) {
						mTempCallbackJS = json.getString(NMActionHandler.ACTION_PARAMS);
						startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1001);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		return handler;
	}

	protected String getBitmapStrBase64(Bitmap bitmap) {
		return ViewUtil.getBitmapStrBase64(bitmap);
	}

	/**
	 * The games of a GetMyGame reply ("games").
	 */
	protected List<Game> parseGames(JSONObject json) throws JSONException {
		// Missing fields fall back to the opt* defaults (0, "" or 0L), but a missing "games" array
		// throws JSONException. An empty array gives an empty list.
		List<Game> games = new ArrayList<Game>();
		JSONArray array = json.getJSONArray("games");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			Game game = new Game();
			game.id = o.optInt("id");
			game.name = o.optString("name");
			game.packageName = o.optString("packageName");
			game.versionCode = o.optInt("versionCode");
			game.downloadUrl = o.optString("downloadUrl");
			game.iconUrl = o.optString("iconUrl");
			game.size = o.optLong("size");
			games.add(game);
		}
		return games;
	}

}
