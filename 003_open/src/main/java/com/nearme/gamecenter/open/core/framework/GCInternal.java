/*
 * Holds the game SDK's runtime state as one shared instance that other code reaches through
 * getInstance, which throws until init has created it. The constructor copies the settings into
 * global constants, sets debug flags and builds the account manager, API manager and sprite
 * manager. Most do* methods build a business object around the shared ApiManager and run it with
 * executeSelf. The other methods manage windows in the top view layer: a floating web page toggled
 * by the sprite and the "open.float_window_status" preference, a timed welcome banner, and
 * one-time notice and visitor dialogs delivered through Handlers.
 */
package com.nearme.gamecenter.open.core.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.nearme.gamecenter.open.api.ApiCallback;
import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.PayInfo;
import com.nearme.gamecenter.open.core.WebViewBarActivity;
import com.nearme.gamecenter.open.core.account.AccountHelper;
import com.nearme.gamecenter.open.core.account.RoleInfo;
import com.nearme.gamecenter.open.core.account.UcAccountHelper;
import com.nearme.gamecenter.open.core.dialog.NewAdDialog;
import com.nearme.gamecenter.open.core.dialog.VisitorUpgradeHintDia;
import com.nearme.gamecenter.open.core.framework.business.GetBalanceBusiness;
import com.nearme.gamecenter.open.core.framework.business.GetMsgCountBusiness;
import com.nearme.gamecenter.open.core.framework.business.GetNDouBusiness;
import com.nearme.gamecenter.open.core.framework.business.GetUserInfoBusiness;
import com.nearme.gamecenter.open.core.framework.business.GetVouchersInfoBusiness;
import com.nearme.gamecenter.open.core.framework.business.KebiPayBusiness;
import com.nearme.gamecenter.open.core.framework.business.LoginBusiness;
import com.nearme.gamecenter.open.core.framework.business.NDOUPaymentBusiness;
import com.nearme.gamecenter.open.core.framework.business.SubmitExtendInfoBusiness;
import com.nearme.gamecenter.open.core.model.Configuration;
import com.nearme.gamecenter.open.core.model.FullLoader;
import com.nearme.gamecenter.open.core.smallboy.FloatWebView;
import com.nearme.gamecenter.open.core.smallboy.IBoyAction;
import com.nearme.gamecenter.open.core.smallboy.SmallBoyManager;
import com.nearme.gamecenter.open.core.util.AnalyticUtil;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.NetUtil;
import com.nearme.gamecenter.open.core.util.PkgUtil;
import com.nearme.gamecenter.open.core.util.SPUtil;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.util.ViewUtil;
import com.nearme.gamecenter.open.oneplus.OnePlusAccountHelper;
import com.nearme.gamecenter.webview.NMActionHandler;
import com.nearme.gamecenter.webview.NMChromeClient;
import com.nearme.gamecenter.webview.NMWebViewClient;
import com.nearme.oauth.log.LogUtil;
import com.nearme.oauth.model.NDouProductInfo;
import com.nearme.oauth.open.AccountAgent;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.oauth.util.Constants;
import com.oppo.statistics.open.MobileClickAgent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the GCContext for the managers it creates: they receive this object and can look each
 * other up through getService.
 */
public class GCInternal extends GCContext {

	/**
	 * Shared host context, replaced on every init call even after the instance exists; views are
	 * added to its top layer, and dialogs appear only while it is an Activity that is not
	 * finishing.
	 */
	public static volatile Context mCurrentContext;

	private static volatile GCInternal sInstance;

	/**
	 * Never creates the instance; it only hands back what init built, so init must run first.
	 */
	public synchronized static GCInternal getInstance () {
		if (sInstance == null) {
			throw new RuntimeException(
					"GameCenterSDK must be init before call getInstance");
		}
		return sInstance;
	}

	/**
	 * Double-checked locking on the volatile sInstance means the settings are used only on the
	 * first call; later calls just swap the context.
	 */
	public static void init(GameCenterSettings settings, Context mContext) {
		// Must be assigned before the constructor runs, because the constructor dereferences
		// mCurrentContext; a null context throws there.
		mCurrentContext = mContext;

		if (sInstance == null) {
			synchronized (GCInternal.class) {
				if (sInstance == null) {
					sInstance = new GCInternal(settings);

				}
			}
		}
	}

	private com.nearme.gamecenter.open.core.account.AccountManager mAccountManager;
	private ApiManager mApiManager;
	private GameCenterSettings mGameCenterSettings; 

	private SmallBoyManager smallBoyManager;

	private FloatWebView  mFloatAdView;
	private WindowManager.LayoutParams mAdLayout;
	private IBoyAction mDefaultBoyAction;
	private NMWebViewClient mNMWebViewClient = null;
	
	private NMActionHandler mActionHandler = null;

	/**
	 * A null settings object is rejected before any global state is touched.
	 */
	private GCInternal(GameCenterSettings settings) {
		if (settings == null) {
			throw new RuntimeException("GameCenterSettings can not be null!");
		}
		mGameCenterSettings = settings;
		// Preferences are set up first and use the application context, so stored flags do not
		// depend on one Activity.
		SPUtil.init(mCurrentContext.getApplicationContext());
		Constants.APP_CODE = 1001;
		Constants.APP_KEY = mGameCenterSettings.app_key;
		Constants.APP_SECRET = mGameCenterSettings.app_secret;
		Constants.APP_PKG_NAME = mCurrentContext.getPackageName();
		NMActionHandler.APP_KEY = mGameCenterSettings.app_key;
		NMActionHandler.VERSION_CODE = Configuration.SDK_VERSION_CODE;

		Constants.DEBUG = GameCenterSettings.isDebugModel;
		MobileClickAgent.setDebug(GameCenterSettings.isDebugModel);
		URLProvider.init();

		// Creates the managers that every later call relies on; nothing that reads mAccountManager
		// may run before this.
		initService();
		
		// 初始化statsSDK appCode
		AnalyticUtil.tryGetAppCode(mCurrentContext);
		
		GetResource.PLUGIN_PACKAGE_NAME = mCurrentContext.getPackageName();
		
		 Context context = mCurrentContext.getApplicationContext();
		 
		 OnePlusAccountHelper.hasOpLoginActivity(mCurrentContext);
		 
		 // The flag passed to UcAccountHelper.init is the negation of PkgUtil.hasNewOppoUC: true
		 // when the check fails, false when it passes.
		 if(!PkgUtil.hasNewOppoUC(context)){
			 UcAccountHelper.init(mCurrentContext, true);
		 }else{
			 UcAccountHelper.init(mCurrentContext, false);
		 }
	}
	
	/**
	 * Deletes the stored "open.uc_token_timeout" preference entry.
	 */
	public void removeUCTiemOutTag(){
		SPUtil.getInstance().removePreByTag("open.uc_token_timeout");
	}
	
	/**
	 * 获取当前用户余额
	 *
	 * @param apiCallback
	 */
	public void doNewGetBalance(ApiCallback apiCallback, Activity ac) {
        // Same pattern as the other do* methods: a business object wraps the callback, the shared
        // ApiManager and the Activity, then runs itself.
        ApiBusiness apiBusiness = new GetBalanceBusiness(apiCallback, mApiManager, ac);
        apiBusiness.executeSelf();
	}	
	
	/**
	 * 获取用户N豆
	 * 
	 * @param apiCallback
	 */
	public void doGetNDou(ApiCallback apiCallback, Activity ac) {
        ApiBusiness apiBusiness = new GetNDouBusiness(apiCallback, mApiManager, ac);
        apiBusiness.executeSelf();
	}	

    public void doNewGetUesrInfo(ApiCallback apiCallback, Activity ac, boolean is4CP) {
        ApiBusiness apiBusiness = new GetUserInfoBusiness(apiCallback, mApiManager, ac, is4CP);
        apiBusiness.executeSelf();
    }

    public void doNewLogin(ApiCallback callback, Activity ac) {
        ApiBusiness newBusiness = new LoginBusiness(callback, mApiManager, ac);
        newBusiness.executeSelf();
    }
    
    /**
     * Fetches a notice on the shared thread pool and, when the server marks one, shows it in a
     * NewAdDialog. The Handler is created with no Looper argument, so it binds to the calling
     * thread's Looper, and the caller needs one.
     */
    private void onFirstNotice () { 
        Handler handler = new Handler(){
            String url ;
            int times = 10;
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                url = (String) msg.obj;
                
                // Retries while no usable Activity is current: the first check is after 1 s, and
                // times counts 10 down to 0, so at most 10 checks run about 1 s apart before
                // giving up.
                postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if(mCurrentContext instanceof Activity && !((Activity)mCurrentContext).isFinishing()) {
                            NewAdDialog NAD = new NewAdDialog(mCurrentContext, 0, mAccountManager,url);
                            NAD.show();
                        }else {
                            times--;
                            if(times > 0) {
                                postDelayed(this, 1000);
                            }
                        }
                    }
                }, 1000);
            }
         };
        Runnable th =  new Runnable() {
            
            @Override
            public void run() {
                try {
                    // Any failure here, whether network, JSON parsing or a missing key, is caught
                    // and printed, and no dialog appears.
                    String data =AccountAgent.getInstance().getNotice(mCurrentContext, AccountHelper.getAccessToken(), Configuration.SDK_VERSION_CODE);
                    JSONObject jsonObject = new JSONObject(data);
                    // get returns Objects, so equals matches only when both values are JSON
                    // strings; a numeric 1001 would be an Integer and not match.
                    if(jsonObject.get("resultCode").equals("1001") && jsonObject.get("result").equals("1")) {
                        Message msg = handler.obtainMessage();
                        msg.obj =  jsonObject.get("notUrl");
                        msg.sendToTarget();
                        
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                
               
                
            }
        };
        getExecutorService().execute(th);
        
       
    }
    
    
    
    
    
    /**
     * Holds "name=value" strings that getParameter scans; it must be non-null when getParameter is
     * called.
     */
    String responseStr[];
    /**
	 * 从response中获取值
	 * 
	 * @param name
	 * @return
	 */
	public String getParameter(String name) {
		String value = null;
		for (String pair : responseStr) {
			if (pair.startsWith(name + '=')) {
				value = pair.substring(name.length() + 1, pair.length());
				break;
			}
		}
		return value;
	}

	public void doPaymentForNDOU(ApiCallback apiCallback, NDouProductInfo mProductInfo, Activity ac) {
        NDOUPaymentBusiness mPayBusiness = new NDOUPaymentBusiness(apiCallback, mApiManager, ac);
        // setProductInfo returns the business object, which allows the call to chain.
        mPayBusiness.setProductInfo(mProductInfo).executeSelf();  
	}

	public void doKebiPay(ApiCallback apiCallback, PayInfo payInfo, Activity ac) {
        KebiPayBusiness kbp = new KebiPayBusiness(apiCallback, mApiManager, payInfo, ac);
        kbp.executeSelf();
	}

	/**
	 * Reports 0 when the account manager gives back no list at all.
	 */
	public int doGetAccountCount() {
		List<AccountManager.AccountInfo> accountList = mAccountManager.getAllAccounts();

		if (accountList == null) {
			return 0;
		}
		return accountList.size();
	}

	/**
	 * Shows a not-logged-in toast instead of opening anything; goToForum repeats the same check.
	 */
	public void doShowForum(Activity activity) {
		if (!mAccountManager.isLogin()) {
			Util.makeToast(
					mCurrentContext.getString(GetResource
							.getStringResource("nmgc_not_login")),
							mCurrentContext);
			return;
		}
		goToForum(activity);
	}
	
	/**
	 * Stores the open state before showing, so whetherShowTopWebView reopens the page on later
	 * calls.
	 */
	public void doShowGameCenter(Activity activity) {
		if (!mAccountManager.isLogin()) {
			Util.makeToast(
					mCurrentContext.getString(GetResource
							.getStringResource("nmgc_not_login")),
							mCurrentContext);
			return;
		}
		SPUtil.getInstance().saveBooleanPreByTag("open.float_window_status",
				true);
		showTopWebView(activity);
	}

	public void doShowSprite(final Activity activity) {

		// Click handler that toggles the floating page. When the stored status is false, it sets
		// the status, shows the page and refreshes the message count. When the status is true, it
		// clears the status and removes the page.
		mDefaultBoyAction = new IBoyAction() {

			@Override
			public void onMove() {
			}

			@Override
			public void onClick() {
				if (!mAccountManager.isLogin()) {
					Util.makeToast(
							mCurrentContext.getString(GetResource
									.getStringResource("nmgc_not_login")),
									mCurrentContext);
					return;
				}
				
				boolean floatWinStatus = SPUtil.getInstance().getBooleanPreByTag("open.float_window_status");
				if(!floatWinStatus) {
				    SPUtil.getInstance().saveBooleanPreByTag("open.float_window_status", true);
			        showTopWebView(activity);
			        smallBoyManager.updateUserMsgCount(activity); //更新用户消息数量。
				}else {
				    SPUtil.getInstance().saveBooleanPreByTag("open.float_window_status", false);
				    clearDialogWebView();
				}
			}

			@Override
			public void onClose() {
			}

			@Override
			public void onMoveEnd() {
				// Persists the sprite's position after each drag so it is restored on the next
				// show.
				smallBoyManager.saveBoyPosition();
			}
		};
		smallBoyManager.showDefaultBoy(activity, mDefaultBoyAction);
	}

	/**
	 * Nulls both the view and its layout, so the next showTopWebView rebuilds and reloads
	 * everything, and resets the showing flag.
	 */
	private void clearDialogWebView() {
	    ViewUtil.removeViewInTop(mCurrentContext, mFloatAdView);
        mFloatAdView = null;
        mAdLayout = null;
        isShowDWV = false;

	}
	
    /**
     * Set while the floating page is attached; it prevents a second build and a second add.
     */
    private volatile boolean isShowDWV;
    /**
     * Needs a logged-in account. If the page is already showing, only the JS handler's Activity is
     * updated. Otherwise the view is built once, its URL is loaded, and it is attached to the top
     * layer.
     */
    public void showTopWebView(Activity activity) {
        Context context ;
        if(!mAccountManager.isLogin()) {
            return;
        }
        if(isShowDWV) {
            if (mActionHandler != null && activity != null) {
                NMActionHandler.setCurrentContext(activity);
            }
          return;
        }
        isShowDWV = true;
        if(mFloatAdView == null) {
            context = activity != null ? activity :mCurrentContext;
            LayoutInflater inflater = LayoutInflater.from(context);
            // The orientation setting picks between the portrait and landscape layouts.
            if(GameCenterSettings.isOritationPort)
                mFloatAdView = (FloatWebView) inflater.inflate(GetResource.getLayoutResource("nmgc_float_webview"), null);
            else 
                mFloatAdView = (FloatWebView) inflater.inflate(GetResource.getLayoutResource("nmgc_float_webview_land"), null);
            final WebView mWebView = (WebView) mFloatAdView.findViewById(GetResource.getIdResource("nmgc_float_webview"));
            
            FullLoader mFullLoader = new FullLoader((ViewGroup) mFloatAdView.findViewById(GetResource.getIdResource("inc_loading_full_root")));
            Button switchBtn = (Button) mFloatAdView.findViewById(GetResource.getIdResource("nmgc_switch_account_btn"));
            if(GameCenterSettings.proInnerSwitcher) {
                switchBtn.setVisibility(View.GONE);
            }else {
                switchBtn.setVisibility(View.GONE);
            }
            
            // The action handler is exposed to page scripts as "android" below. Its actions arrive
            // as JSON keyed by "aciontName", spelled exactly as the page must send it.
            mActionHandler = new NMActionHandler(null, null,AccountHelper.getTokenKey(mAccountManager)).buildClassName(WebViewBarActivity.class.getCanonicalName(),
                    WebViewBarActivity.class.getCanonicalName());
            mActionHandler.setAction(new NMActionHandler.Action() {
                public void onAction(String action) {
                    try {
                        JSONObject jsonObject = new JSONObject(action);
                        // getString throws JSONException when the key is absent, and the catch
                        // below swallows it, so malformed actions are ignored.
                        if(jsonObject.getString("aciontName") != null) {
                            if (jsonObject.getString("aciontName").equals("photoChoice")) {
                                String callback = jsonObject.getString("params");
                                TextUtils.isEmpty(callback);

                            }
                            // A "closePage" action removes the window but, unlike the close
                            // callback, leaves the stored float status unchanged.
                            if(jsonObject.getString("aciontName").equals("closePage")) {
                                clearDialogWebView();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            
            mWebView.setBackgroundColor(0);  //全屏透明背景
            mWebView.addJavascriptInterface(mActionHandler, "android");
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.setHorizontalScrollBarEnabled(false);
            
            
            NMChromeClient mNMChromeClient = new NMChromeClient();
            mWebView.setWebChromeClient(mNMChromeClient);
            
            
            
          mNMWebViewClient  = new NMWebViewClient(mFullLoader, mWebView);
            mWebView.setWebViewClient(mNMWebViewClient);
            // The retry button clears the client's error state before reloading; without the
            // reset, the page would stay marked as failed.
            mFullLoader.setErrorHintOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(mNMWebViewClient != null) {
                        mNMWebViewClient.setHasErrorPage(false);
                        mNMWebViewClient.setTempErrorUrl("");
                    };
                    if(mWebView != null) {
                        mWebView.reload();
                    }
                }
            });
          // The strategy parameter is 0 for portrait and 1 for landscape.
          int ind = GameCenterSettings.isOritationPort ? 0 : 1;
          String url;
       // When Util.isOnePlus() is true, the token key comes from AccountHelper, passes through
       // Util.encode and gets a brand parameter. Otherwise the raw key of the current login
       // account is used. Both URLs add a millisecond timestamp.
       if(Util.isOnePlus()) {  //oneplus产品
           url = URLProvider.GC_WEB_AD_URL_NEW + "?param=" + NMActionHandler.getWebNeedLoginInfo(Util.encode(AccountHelper.getTokenKey(mAccountManager))) 
                 + "&Ext-System=" + com.nearme.oauth.util.Util.getExtSystemHead(mCurrentContext, ";") + "&time=" + System.currentTimeMillis() + "&strategy=" + ind +"&brand=" + android.os.Build.BRAND;
        }else {
            url = URLProvider.GC_WEB_AD_URL_NEW + "?param=" + NMActionHandler.getWebNeedLoginInfo(mAccountManager.getCurrentLoginAccount().getTokenKey()) + "&Ext-System="
                    + com.nearme.oauth.util.Util.getExtSystemHead(mCurrentContext, ";") + "&time=" + System.currentTimeMillis() + "&strategy=" + ind;
        }
	        
	        mWebView.loadUrl(url);
	        // Closing from the page itself stores status false, so whetherShowTopWebView will not
	        // reopen it.
	        mFloatAdView.setCallback(new IBoyAction() {
                
                @Override
                public void onMove() {
                    
                }
                
                @Override
                public void onClose() {
                    SPUtil.getInstance().saveBooleanPreByTag("open.float_window_status", false);
                    clearDialogWebView();
                }
                
                @Override
                public void onClick() {
                    
                }
                
                @Override
                public void onMoveEnd() {
                    
                }
            });
        }

        
        // The window layout is built once and kept until clearDialogWebView nulls it.
        if(mAdLayout == null) {
            mAdLayout = ViewUtil.getAdLayout(3);
        }
        // The JS handler gets the passed Activity. If none is passed, it gets the stored context
        // only when that is an Activity; otherwise it keeps its previous context.
        if (mActionHandler != null && activity != null) {
            NMActionHandler.setCurrentContext(activity);
        }else {
            if(mCurrentContext instanceof Activity)
            NMActionHandler.setCurrentContext((Activity)mCurrentContext);
        }
        // Removing before adding keeps the same view from being attached twice when the page is
        // re-shown in a new context.
        ViewUtil.removeViewInTop(mCurrentContext, mFloatAdView);
        ViewUtil.addViewToTop(mCurrentContext, mFloatAdView, mAdLayout);
    

    }
       
	private void goProfileSetting(Activity activity) {
		// Extra "type" 3 with the profile URL tells WebViewBarActivity what to open; the forum
		// path uses type 1.
		Intent it = new Intent(activity, WebViewBarActivity.class);
		it.putExtra("type", 3);
		it.putExtra("url", URLProvider.GC_WEB_SHOW_RPOFILE);

		activity.startActivity(it);
	}
	
	private void goToForum(Context activity) {
		if (!mAccountManager.isLogin()) {
			Util.makeToast(
					mCurrentContext.getString(GetResource
							.getStringResource("nmgc_not_login")),
							mCurrentContext);
			return;
		}
		// Starts the activity from whatever Context is passed, so a non-Activity context may need
		// a new-task flag that is not set here.
		Intent it = new Intent(activity, WebViewBarActivity.class);
		it.putExtra("type", 1);
		it.putExtra("url", "https://forum.example/forum.php");

		activity.startActivity(it);
	}

	/**
	 * Saves the sprite position before hiding it. The page is removed, but the stored float status
	 * is left as it was, so whetherShowTopWebView can restore the page later.
	 */
	public void doDismissSprite(Activity activity) {
		if (smallBoyManager != null) {
			smallBoyManager.saveBoyPosition();
			smallBoyManager.dimissDefaultBoy(activity);
		}
		clearDialogWebView();
	}

	public void doShowProfileSetting(Activity ac) {
		goProfileSetting(ac);
	}
	private int tag = 1;
	/**
	 * Makes the notice fetch and the visitor hint happen only once per instance, on the first
	 * welcome.
	 */
	private volatile boolean hasGetNotice = false;
	/**
	 * Does nothing when no account is logged in. Otherwise it shows a banner with the display name
	 * and role name for 2000 ms and records the login for statistics. On the first call it also
	 * fetches the notice and, for a "visitor" status in any letter case, schedules the upgrade
	 * hint.
	 */
	public void showWelcome() {
		//用于自动登录用户名显示
        AccountManager.AccountInfo accountInfo = mAccountManager.getCurrentLoginAccount();
        if(accountInfo == null) return;
        tag ++;
		String showUserName = AccountHelper.getNameToShow(accountInfo);
		LayoutInflater inflater = LayoutInflater.from(mCurrentContext);
		final View mWelcomeView = inflater.inflate(GetResource.getLayoutResource("nmgc_welcome"), null);
		TextView userNameTv = (TextView) mWelcomeView.findViewById(GetResource.getIdResource("dialog_auto_login_user"));
		userNameTv.setText(mCurrentContext.getString(GetResource
						.getStringResource("nmgc_dear_player"), showUserName));
		TextView gameIdTv = (TextView) mWelcomeView.findViewById(GetResource.getIdResource("dialog_auto_login_gameid"));
		// Requires a current role; a null role info throws here, after the banner has already been
		// inflated.
		gameIdTv.setText(mCurrentContext.getString(GetResource
				.getStringResource("nmgc_game_id"),mAccountManager.getCurrentLoginRoleInfo().getRoleName()));
		ViewUtil.addViewToTop(mCurrentContext, mWelcomeView, ViewUtil.getWelcomeLayout(mCurrentContext));
		mWelcomeView.postDelayed(new Runnable() {
					@Override
					public void run() {
					    ViewUtil.removeViewInTop(mCurrentContext, mWelcomeView);
					}
				}, 2000);
		 AnalyticUtil.onLoginSuccess(mCurrentContext,accountInfo.getUid());  //数据统计——SDK登录
		 if(!hasGetNotice) {
		     onFirstNotice();
		     if(mAccountManager.getCurrentLoginAccount().getStatus().equalsIgnoreCase("visitor")) { //游客账号提示升级
		         showVisitorUpgradeHintDia();
		     }
		     hasGetNotice = true;
		 }
	}
	/**
	 * Sends an empty message to its own Handler. The first check runs 2 s later; while no usable
	 * Activity is current, times counts down from 10, giving at most 10 checks, the last one about
	 * 11 s in.
	 */
	private void showVisitorUpgradeHintDia() {
	    Handler handler = new Handler(){
            int times = 10;
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if(mCurrentContext instanceof Activity && !((Activity)mCurrentContext).isFinishing()) {
                            VisitorUpgradeHintDia hintDia = new VisitorUpgradeHintDia(mCurrentContext, 0);
                            hintDia.show();
                        }else {
                            times--;
                            if(times > 0) {
                                postDelayed(this, 1000);
                            }
                        }
                    }
                }, 2000);
            }
         };
        Message msg = handler.obtainMessage();
        msg.sendToTarget();
        
        
        
        
       
    
	}
	
  
	
	/**
	 * Runs once while Configuration.appStartTag is true and clears that flag at the end, so repeat
	 * calls return at once.
	 */
	public void appStart() {
	    if(!Configuration.appStartTag) return;
	    String id = null;
	    RoleInfo roleInfo = mAccountManager.getCurrentLoginRoleInfo();
	    if(roleInfo != null) {
	        id = roleInfo.getRoleid();
	    }
	    LogUtil.i("byl", id);
	    // A missing role or an empty role id both send the start event with a null id.
	    if(id == null || TextUtils.isEmpty(id)) {
	        AnalyticUtil.onAppStart(mCurrentContext,null);  //数据统计——发送心跳包
	    }else {
	        AnalyticUtil.onAppStart(mCurrentContext,id);
	    }
	    // The 24-hour check is attempted only when NetUtil reports a working network.
	    if(NetUtil.isNetWorkOk(mCurrentContext)) {
	        AnalyticUtil.CheckStartedIn24Hours(mCurrentContext);  //数据统计——获取时间戳
	    }
	    if(mCurrentContext != null) {
	        MobileClickAgent.uploadAll(mCurrentContext);  //数据统计——批量发送数据
	    }
	    Configuration.appStartTag = false;
	}
 

	// 获取设置
	public GameCenterSettings getmGameCenterSettings() {
		return mGameCenterSettings;
	}

	// 获取包名
	public String getmPackageName() {
		return GetResource.PLUGIN_PACKAGE_NAME;
	}

	// 获取token
	public String getAccessToken() {
		if (!mAccountManager.isLogin()) {
			return null;
		}
		return mAccountManager.getRequestTokenString();
	}
	
	// 获取token
	public String getAccessToken4CP() {
		if (!mAccountManager.isLogin()) {
			return null;
		}
		JSONObject jsonObj = new JSONObject();
		
		String tokenKey;
		String tokenSecret;
		if(Util.isOnePlus()){
			String opToken = mAccountManager.getCurrentUcToken();
			String gameId = mAccountManager.getCurrentLoginRoleInfo().getRoleid();
			com.nearme.oauth.model.AccessToken accessToken = OnePlusAccountHelper.generateOpToken4Cp(opToken, gameId);
			tokenKey = accessToken.getToken();
			tokenSecret = accessToken.getSecret();
		}else{
			// Takes values by position from a "k=v&k=v" string, ignoring the key names. For
			// "k1=abc&k2=xyz", the key is "abc" and the secret is "xyz". A string with fewer than
			// two pairs, or a pair without '=', throws ArrayIndexOutOfBoundsException.
			String originTokenStr = mAccountManager.getRequestTokenString4CP();
			String[] tokenPairs = originTokenStr.split("&");
			tokenKey = tokenPairs[0].split("=")[1];
			tokenSecret = tokenPairs[1].split("=")[1];
		}

		try {
			jsonObj.put("oauth_token", tokenKey);
			jsonObj.put("oauth_token_secret", tokenSecret);
			return jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Both managers receive this context, and the account manager is created first.
	 */
	private void initService() {
		mAccountManager = new com.nearme.gamecenter.open.core.account.AccountManager(
				this);
		mApiManager = new ApiManager(this);
		smallBoyManager = new SmallBoyManager();
	}

	@Override
	public Context getAndroidContext() {
		return mCurrentContext;
	}

	@Override
	public Object getService(String serviceName) {
		if (serviceName.equals(ACCOUNT_SERVICE)) {
			return mAccountManager;
		} else if (serviceName.equals(API_SERVICE)) {
			return mApiManager;
		} else if (serviceName.equals(DOWNLOAD_SERVICE)) {

		}
		return null;
	}

	

	@Override
	public GameCenterSettings getGameCenterSettings() {
		return mGameCenterSettings;
	}

	/**
	 * Cached pool shared through getExecutorService; the notice fetch runs on it.
	 */
	private ExecutorService mThreadPool = Executors.newCachedThreadPool();

	@Override
	public ExecutorService getExecutorService() {
		return mThreadPool;
	}

	public com.nearme.gamecenter.open.core.account.AccountManager getAccountManager() {
		return mAccountManager;
	}

	public SmallBoyManager getSmallBoyManager() {
		return smallBoyManager;
	}
	
	
	/**
	 * 悬浮窗状态为打开时显示悬浮网页
	 * @param activity
	 */
	public void whetherShowTopWebView(Activity activity) {
        // Reopens the page only when the stored status is true, as set by doShowGameCenter or a
        // sprite click.
        boolean floatWinStatus = SPUtil.getInstance().getBooleanPreByTag("open.float_window_status");
        if(floatWinStatus) {
        showTopWebView(activity);
        }
	}

	public void doSubmitExtendInfo(ApiCallback apiCallback, String extendInfo,
			Activity ac) {
        SubmitExtendInfoBusiness businessProcessing = new SubmitExtendInfoBusiness(
                apiCallback, mApiManager, extendInfo, ac);
        businessProcessing.executeSelf();
	}

	/**
	 * 获取用户代金券
	 *
	 * @param apiCallback
	 */
    public void doGetVouchersInfo(ApiCallback apiCallback, String extendInfo, Activity ac) {
        GetVouchersInfoBusiness businessProcessing = new GetVouchersInfoBusiness(apiCallback,
                mApiManager, extendInfo, ac);
        businessProcessing.executeSelf();
    }

    /**
     * 获取用户消息
     */
    public void doGetMsgCount(ApiCallback apiCallback, Activity ac) {
        GetMsgCountBusiness businessProcessing = new GetMsgCountBusiness(apiCallback, mApiManager,
                ac);
        businessProcessing.executeSelf();
    }

	public void doGetCurrRoleInfo(ApiCallback apiCallback, Activity ac) {
		// On success, reports "roleid_roleName" with code 1001, so id "42" and name "Hero" give
		// "42_Hero". Without a login, it reports the not-logged-in string with code 7000.
		if(mAccountManager.isLogin()){
			RoleInfo roleInfo = mAccountManager.getCurrentLoginRoleInfo();
			apiCallback.onSuccess(roleInfo.getRoleid() + "_" + roleInfo.getRoleName(), 1001);
		}else{
			apiCallback.onFailure(mCurrentContext.getString(GetResource
					.getStringResource("nmgc_global_errorstring_notlogin")), 7000);
		}
	}
}
