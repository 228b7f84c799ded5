/*
 * Holds the client's server endpoints as mutable static strings: a few base addresses, plus
 * endpoint URLs made by appending a path to one of them. init() picks the bases by SERVER_MODEL,
 * lets a non-null LOCAL_SERVER override them all, then rebuilds each derived URL from the chosen
 * bases. The static block at the end calls init() once at load, after all field initializers, so
 * the inline values are replaced. A later change to SERVER_MODEL or LOCAL_SERVER takes effect only
 * after init() is called again. isOwnPage() tests a url against the hosts of those bases.
 */
package com.nearme.oauth.provider;

public class URLProvider {

	public static int SERVER_MODEL = 2;// 测试0，联调1，线上正式2

	/** When set, e.g. to "http://localhost:8080/", init() points every base at the server there. */
	public static String LOCAL_SERVER = null;
	

	/**
	 * The bases must be set before the derived URLs, because each derived value is concatenated
	 * once here and does not follow later base changes. A SERVER_MODEL other than 0, 1 or 2
	 * matches no branch, so the bases keep their current values.
	 */
	public static void init() {
		// global
		if (SERVER_MODEL == 0) {
			// Mode 0 differs from mode 1 only in SERVER and OPEN_SERVER; registration, game center
			// and pay use the same stage hosts.
			SERVER = "http://accounts-dev.example:8087/oauthtest/";
			OPEN_SERVER = "http://accounts-dev.example:8087/account/";
			REG_SERVER = "http://accounts-stage.example:12346/";
			GAMECENTER_SERVER = "http://games-stage.example:8080/gamecenter/";
			GAMECENTER_WEB_SERVER = "http://games-stage.example:8080/gcwebsite/";
			URL_GET_PAYTYPE = "http://pay-stage.example:8081/insidepay/GetPayType";
		}
		if (SERVER_MODEL == 1) {
			SERVER = "http://accounts-stage.example:8087/oauth/";
			OPEN_SERVER = "http://accounts-stage.example:8087/account/";
			REG_SERVER = "http://accounts-stage.example:12346/";
			GAMECENTER_SERVER = "http://games-stage.example:8080/gamecenter/";
			GAMECENTER_WEB_SERVER = "http://games-stage.example:8080/gcwebsite/";
			URL_GET_PAYTYPE = "http://pay-stage.example:8081/insidepay/GetPayType";
		}
		if (SERVER_MODEL == 2) {
			SERVER = "https://auth.example/oauth/";
			OPEN_SERVER = "https://openapi.example/account/";
			REG_SERVER = "https://reg.example/";
			GAMECENTER_SERVER = "https://games.example/";
			GAMECENTER_WEB_SERVER = "https://gameweb.example/";
			 URL_GET_PAYTYPE =
			 "https://pay.example/insidepay/GetPayType";
		}
		if (LOCAL_SERVER != null) {
			SERVER = LOCAL_SERVER + "oauth/";
			OPEN_SERVER = LOCAL_SERVER + "account/";
			REG_SERVER = LOCAL_SERVER + "reg/";
			GAMECENTER_SERVER = LOCAL_SERVER + "gamecenter/";
			GAMECENTER_WEB_SERVER = LOCAL_SERVER + "gcwebsite/";
			URL_GET_PAYTYPE = LOCAL_SERVER + "insidepay/GetPayType";
			URL_BBS_FORUM = LOCAL_SERVER + "forum.php";
		}
		// ACCOUNT_SERVER and the other fields of its declaration group have no inline value, so
		// this is their only assignment.
		ACCOUNT_SERVER = OPEN_SERVER;
		URL_REQUEST_VOUCHERS_INFO = OPEN_SERVER + "RequestVouchersInfo";
		URL_POST_USR_ROLE_INFO = OPEN_SERVER + "PostUserRoleInfo";
		GC_WEB_AD_URL = GAMECENTER_WEB_SERVER + "ad";
		GC_WEB_SHOW_RPOFILE = GAMECENTER_WEB_SERVER + "profile";
		GC_WEB_BINDCHOICE = GAMECENTER_WEB_SERVER + "bind_choice";
		GC_WEB_COMPETE_INFO = GAMECENTER_WEB_SERVER + "compete_info";
		GC_WEB_FINDPWDCHOICE = GAMECENTER_WEB_SERVER + "findpwd_choice";
		// oauth
		URL_OAUTH_TOKEN = SERVER + "RequestToken";// 请求临时授权码
		URL_ACCESS_TOKEN = SERVER + "AccessToken";// 由临时授权码换取令牌
		URL_XOAUTH = SERVER + "XAccessTokenServlet";// XOauth方式获取令牌
		URL_AUTHENTICATION = SERVER + "AuthorizationToken";// 验证令牌有效性
		URL_UPDATE_TOKEN = SERVER + "UpdateAccessToken";// 更新令牌
		// The token check goes to OPEN_SERVER, unlike the other oauth URLs, which use SERVER.
		URL_CHECK_TOKEN = OPEN_SERVER + "CheckToken";// 令牌校验
		// userinfo
		URL_ASK_USERINFO = OPEN_SERVER + "queryUserInfo.xml";
		URL_ASK_GC_USERINFO = OPEN_SERVER + "GetUserInfoByGame";
		URL_ASK_MODIFY_USERINFO = OPEN_SERVER + "ModifyUserInfoByGame";
		// pay
		URL_GET_CP_CODE = OPEN_SERVER + "GetParam";
		URL_ASK_GC_USER_BALANCE = OPEN_SERVER + "QuerBalance";
		URL_GET_EXCHANGE_RATE = OPEN_SERVER + "GetExchangeRate";
		URL_REQUEST_PAYMENT = OPEN_SERVER + "Payment";
		URL_REQUEST_SHARE = OPEN_SERVER + "Share";
		URL_CREATE_ORDER = OPEN_SERVER + "CreateOrder";
		// url reg
		URL_REG_GET_VERIFY_CODE = REG_SERVER + "NearMeRegReqCode";
		URL_REG_COMPLETE_REG = REG_SERVER + "NearMeRegUser";
		URL_REG_ONEKEYREG = REG_SERVER + "OneKeyReg";
		// gamecenter
		URL_FORUM = GAMECENTER_SERVER + "get_wap_forum";
		// 退款
		URL_REFOUND = OPEN_SERVER + "Refund";
		//注册游客
		URL_VISITOR_REG = SERVER + "RegisterVisitor";
		//游客绑定手机
		URL_BIND_PHONE_SEND_CODE = OPEN_SERVER + "BindVisitorSendCode";
		URL_BIND_PHONE = OPEN_SERVER + "BindVisitorByCode";
		//找回密码
		URL_FINDPWD_GETCODE = OPEN_SERVER + "FindPassWordSendCode";
		URL_FINDPWD_CHECK_CODE = OPEN_SERVER + "FindPassWordCheckCode";
		URL_FINDPWD_CHANGE = OPEN_SERVER + "FindPassWord";
		URL_FINDPWD_CHANGE_BY_OLD = OPEN_SERVER + "ModifyPassWord";
		//走心标语
		URL_GET_GREET_MSG = OPEN_SERVER + "GetGreetMsg";
		//push广告
		URL_GET_PUSH_AD = OPEN_SERVER + "GetPushAD";
		//gcweb
		URL_GC_ACTIVE_CENTER = GAMECENTER_WEB_SERVER + "get_action_list";
		URL_GC_ALL_GAME = GAMECENTER_WEB_SERVER + "PublishGameList";
	}

	/** Whether url is on the scheme, host and port of one of the servers above: the pages that get the web bridge. */
	public static boolean isOwnPage(String url) {
		for (String base : new String[] { SERVER, OPEN_SERVER, REG_SERVER, GAMECENTER_SERVER, GAMECENTER_WEB_SERVER, URL_BBS_FORUM }) {
			if (url != null && url.startsWith(base.substring(0, base.indexOf('/', base.indexOf("//") + 2) + 1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * These defaults equal the mode-2 values, and init() overwrites them at load.
	 */
	public static String SERVER = "https://auth.example/oauth/"; // 帐号服务

	public static String OPEN_SERVER = "https://openapi.example/account/"; // 开放服务

	/** 验证码注册服务器 **/
	public static String REG_SERVER = "https://reg.example/"; // 帐号

	/** 游戏中心 */
	public static String GAMECENTER_SERVER = "https://games.example/";// server

	/** 游戏中心网页 */
	public static String GAMECENTER_WEB_SERVER = "https://gameweb.example/";// site

	//gc
	public static String URL_FORUM = GAMECENTER_SERVER + "get_wap_forum";// 论坛
	/**
	 * A full page URL rather than a base, yet isOwnPage() also checks its host.
	 */
	public static String URL_BBS_FORUM = "https://bbs.forum.example/forum.php";

	// 支付
	public static String URL_REQUEST_PAYMENT = OPEN_SERVER + "Payment";// 请求支付
	public static String URL_REFOUND = OPEN_SERVER + "Refund";// 请求退款
	public static String URL_REQUEST_SHARE = OPEN_SERVER + "Share";// 请求分享
	public static String URL_CREATE_ORDER = OPEN_SERVER + "CreateOrder";
	public static String URL_GET_CP_CODE = OPEN_SERVER + "GetParam";
	public static String URL_ASK_GC_USER_BALANCE = OPEN_SERVER + "QuerBalance";
	/**
	 * A full URL for each mode, not built from a base, so init() sets it together with the bases.
	 */
	public static String URL_GET_PAYTYPE = "https://pay.example/insidepay/GetPayType";// 获取可用支付方式
	public static String URL_GET_EXCHANGE_RATE = OPEN_SERVER + "GetExchangeRate";

	// oauth
	public static String URL_OAUTH_TOKEN = SERVER + "RequestToken";// 请求临时授权码
	public static String URL_ACCESS_TOKEN = SERVER + "AccessToken";// 由临时授权码换取令牌
	public static String URL_XOAUTH = SERVER + "XAccessTokenServlet";// XOauth方式获取令牌
	public static String URL_AUTHENTICATION = SERVER + "AuthorizationToken";// 验证令牌有效性
	public static String URL_UPDATE_TOKEN = SERVER + "UpdateAccessToken";// 更新令牌
	public static String URL_CHECK_TOKEN = OPEN_SERVER + "CheckToken";// 令牌校验
	public static String URL_ASK_USERINFO = OPEN_SERVER + "queryUserInfo.xml";// 询问用户信息

	// userinfo
	public static String URL_ASK_GC_USERINFO = OPEN_SERVER + "GetUserInfoByGame";// 询问gc用户信息
	public static String URL_ASK_MODIFY_USERINFO = OPEN_SERVER + "ModifyUserInfoByGame";// 修改gc用户信息

	// 注册
	public static String URL_REG_GET_VERIFY_CODE = REG_SERVER + "NearMeRegReqCode";// 获取验证码

	public static String URL_REG_COMPLETE_REG = REG_SERVER + "NearMeRegUser";// 完成注册

	public static String URL_REG_ONEKEYREG = REG_SERVER + "OneKeyReg";// 一键注册
	
	//游客注册

	public static String URL_VISITOR_REG = SERVER + "RegisterVisitor";
	
	// 游客绑定手机
	public static String URL_BIND_PHONE_SEND_CODE = OPEN_SERVER + "BindVisitorSendCode";
	public static String URL_BIND_PHONE = OPEN_SERVER + "BindVisitorByCode";
	
	// 找回密码
	public static String URL_FINDPWD_GETCODE = OPEN_SERVER + "FindPassWordSendCode";
	public static String URL_FINDPWD_CHECK_CODE = OPEN_SERVER + "FindPassWordCheckCode";
	public static String URL_FINDPWD_CHANGE = OPEN_SERVER + "FindPassWord";
	public static String URL_FINDPWD_CHANGE_BY_OLD = OPEN_SERVER + "ModifyPassWord";
	
	//走心标语
	public static String URL_GET_GREET_MSG = OPEN_SERVER + "GetGreetMsg";
	
	//push广告
	public static String URL_GET_PUSH_AD = OPEN_SERVER + "GetPushAD";
	
	//gcweb
	public static String URL_GC_ACTIVE_CENTER = GAMECENTER_WEB_SERVER + "get_action_list";
	public static String URL_GC_ALL_GAME = GAMECENTER_WEB_SERVER + "PublishGameList";

	// set by init(); postInfo looks the two URL_ keys up by name
	public static String ACCOUNT_SERVER, URL_REQUEST_VOUCHERS_INFO, URL_POST_USR_ROLE_INFO,
			GC_WEB_AD_URL, GC_WEB_SHOW_RPOFILE, GC_WEB_BINDCHOICE, GC_WEB_COMPETE_INFO,
			GC_WEB_FINDPWDCHOICE;

	static {
		// Placed last so it runs after every field initializer above; placed earlier, the
		// initializers after it would overwrite what init() set.
		init();
	}
}
