/*
 * A singleton client that turns each account, registration, password, profile, payment and refund
 * call into one NetWorkHelper.openUrl request and hands back the server's reply. The one instance
 * holds a request token and an access token. getRequestToken stores a RequestToken,
 * addOauthverifier adds its verifier, and generateAccessToken or getXauthAccessToken replace the
 * stored access token with one parsed from the reply. Consumer key and secret live in static
 * Constants fields, and many calls read the key at call time as the "source" parameter. Three
 * registration calls send an encrypted body and check a signed JSON reply before decoding it,
 * while the later methods share post(), which appends an action name to OPEN_SERVER.
 */
package com.nearme.oauth.open;

import android.content.Context;
import android.util.Base64;
import android.view.Display;

import com.nearme.gamecenter.open.api.ProductInfo;
import com.nearme.gamecenter.open.core.model.OrderInfo;
import com.nearme.gamecenter.open.core.util.MyCoder;
import com.nearme.gamecenter.open.core.util.Util;
import com.nearme.gamecenter.open.core.util.ViewUtil;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.model.NDouProductInfo;
import com.nearme.oauth.model.RequestToken;
import com.nearme.oauth.model.User;
import com.nearme.oauth.model.UserInfo;
import com.nearme.oauth.net.NetWorkHelper;
import com.nearme.oauth.net.RequestHeader;
import com.nearme.oauth.net.RequestTokenHeader;
import com.nearme.oauth.net.XAuthHeader;
import com.nearme.oauth.net.XMLParser;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.oauth.util.Constants;
import com.nearme.oauth.util.RsaCoder;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class AccountAgent {

	/**
	 * volatile is needed for the double-checked locking in getInstance, so a thread that skips the
	 * lock never sees a partly built instance.
	 */
	private static volatile AccountAgent agent = null;
	/**
	 * Null until setAccessToken, generateAccessToken or getXauthAccessToken runs. Methods that
	 * take an AccessToken parameter use that argument and never read this field, so callers pass
	 * it in themselves, for example from getAccessToken().
	 */
	private AccessToken mAccessToken = null;

	/**
	 * Null until getRequestToken or setRequestToken runs; addOauthverifier dereferences it without
	 * a check.
	 */
	private RequestToken mRequestToken = null;

	public static AccountAgent getInstance() {
		// The first check avoids taking the lock once the instance exists; the second check,
		// inside the lock, stops two threads that both saw null from each building an instance.
		if (agent == null) {
			synchronized (AccountAgent.class) {
				if (agent == null) {
					agent = new AccountAgent();
				}
			}
		}
		return agent;
	}

	private AccountAgent() {
		// Runs once, when the singleton is first built, and sets the header through a static
		// NetWorkHelper call rather than per request.
		NetWorkHelper.setRequestHeader("Accept-Encoding", "gzip");
	}

	public void setAccessToken(AccessToken at) {
		this.mAccessToken = at;
	}

	public AccessToken getAccessToken() {
		return this.mAccessToken;
	}

	/**
	 * Writes global static fields, so the change is seen by every caller; set these before any
	 * call that sends "source", because APP_KEY is read when each request is built.
	 */
	public void setupConsumerConfig(String consumer_key, String consumer_secret) {
		Constants.APP_KEY = consumer_key;
		Constants.APP_SECRET = consumer_secret;
	}

	public void setRequestToken(RequestToken rt) {
		this.mRequestToken = rt;
	}

	/**
	 * Precondition: getRequestToken or setRequestToken must run first, or this throws
	 * NullPointerException.
	 */
	public void addOauthverifier(String verifier) {
		mRequestToken.setVerifier(verifier);
	}

	/**
	 * Generic passthrough that always uses RequestTokenHeader, even when a token is given.
	 */
	public String request(Context context, String url, AccountParams param,
			String httpMethod, AccessToken token) throws NearMeException {
		return NetWorkHelper.openUrl(context, url, httpMethod, param,
				token, new RequestTokenHeader());
	}

	/**
	 * Starts the token flow: the raw reply is parsed into a RequestToken kept in mRequestToken and
	 * is also returned unchanged.
	 */
	public String getRequestToken(Context context, String callback_url)
			throws NearMeException {
		AccountParams postParams = new AccountParams();
		postParams.add("oauth_callback", callback_url);
		String rlt = NetWorkHelper.openUrl(context,
				URLProvider.URL_OAUTH_TOKEN, "POST", postParams, null,
				new RequestTokenHeader());
		this.mRequestToken = new RequestToken(rlt);
		return rlt;
	}

	/**
	 * The caller's data goes out as the encrypted body (encryptContent with needEncrypt) rather
	 * than as named fields. A network failure from openUrl propagates as is because it sits
	 * outside the try. Inside the try, a reply that is not JSON, lacks a field, fails the
	 * signature check (null) or does not decode is wrapped in NearMeException.
	 */
	public String getVerifyCode(Context context, String data)
			throws NearMeException {
		AccountParams postParams = new AccountParams();
		postParams.encryptContent = data;
		postParams.needEncrypt = true;
		String rlt = NetWorkHelper.openUrl(context,
				URLProvider.URL_REG_GET_VERIFY_CODE, "POST", postParams, null,
				new RequestHeader());
		String resultString = null;
		try {
			resultString = getResponseBodyAsString(rlt);
			if (resultString == null) {
				throw new Exception("getResponseBodyAsString == null");
			}
			return resultString;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NearMeException(e);
		}
	}

	/**
	 * Same sequence as getVerifyCode and oneKeyReg; only the target URL differs.
	 */
	public String completeReg(Context context, String data)
			throws NearMeException {
		AccountParams postParams = new AccountParams();
		postParams.encryptContent = data;
		postParams.needEncrypt = true;
		String rlt = NetWorkHelper.openUrl(context,
				URLProvider.URL_REG_COMPLETE_REG, "POST", postParams, null,
				new RequestHeader());
		String resultString = null;
		try {
			resultString = getResponseBodyAsString(rlt);
			if (resultString == null) {
				throw new Exception("getResponseBodyAsString == null");
			}
			return resultString;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NearMeException(e);
		}
	}

	// Returns the Base64-decoded "response" field, or null if its RSA signature does not verify.
	private String getResponseBodyAsString(String aResponse) throws Exception {
		// Both "response" and "sign" must be present: getString throws for a missing key, and the
		// constructor throws if the reply is not JSON.
		JSONObject jsonObject = new JSONObject(aResponse);
		String response = jsonObject.getString("response");
		String sign = jsonObject.getString("sign");
		// The signature is checked against the still-encoded response string, before Base64
		// decoding.
		if (!RsaCoder.doCheck(response, sign)) {
			return null;
		}
		return new String(Base64.decode(response, Base64.DEFAULT), "UTF-8");
	}

	/**
	 * isToken chooses the parameter name: true sends data as "opentoken", false as "openid".
	 */
	public String getAuthorizationToken(Context context, String data,
			RequestToken token, boolean isToken) throws NearMeException {
		AccountParams postParams = new AccountParams();
		if (isToken) {
			postParams.add("opentoken", data);
		} else {
			postParams.add("openid", data);
		}
		// The RequestToken goes in the same token slot that other calls fill with an AccessToken.
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_AUTHENTICATION, "POST", postParams, token,
				new RequestHeader());
	}

	/**
	 * Uses the requestToken argument, not mRequestToken, so pass a token whose verifier was
	 * already set, for example after addOauthverifier.
	 */
	public String generateAccessToken(Context context, RequestToken requestToken)
			throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("oauth_verifier", requestToken.getVerifier());
		String rlt = NetWorkHelper.openUrl(context, URLProvider.URL_ACCESS_TOKEN,
				"POST", authParam, requestToken, new RequestHeader());
		// Replaces the stored access token with one parsed from the raw reply, which is also
		// returned.
		this.mAccessToken = new AccessToken(rlt);
		return rlt;
	}

	public String updateToken(Context context, String loginToken)
			throws NearMeException {

		AccountParams authParam = new AccountParams();
		// This sends the four-letter text "null", not an absent value.
		authParam.add("oauth_callback", "null");
		authParam.add("oauth_login_token", loginToken);
		authParam.add("oauth_login_type", "1");
		return NetWorkHelper.openUrl(context, URLProvider.URL_UPDATE_TOKEN,
				"POST", authParam, null, new RequestTokenHeader());
	}

	/**
	 * Unlike getGCUserInfo, the reply is parsed here. The initial new User() is always overwritten
	 * or discarded, and a parse failure is wrapped in NearMeException.
	 */
	public User askUserInfo(Context context, AccessToken accessToken)
			throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("source", Constants.APP_KEY);
		String rlt = NetWorkHelper.openUrl(context, URLProvider.URL_ASK_USERINFO,
				"POST", authParam, accessToken, new RequestHeader());
		User userInfo = new User();
		try {
			userInfo = XMLParser.parseUserInfo(rlt);
		} catch (Exception e) {
			throw new NearMeException(e);
		}
		return userInfo;
	}

	public String getGCUserInfo(Context context, AccessToken accessToken)
			throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("source", Constants.APP_KEY);
		return NetWorkHelper.openUrl(context, URLProvider.URL_ASK_GC_USERINFO,
				"POST", authParam, accessToken, new RequestHeader());
	}

	public String requestFindPwd(Context context, AccessToken accessToken)
			throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("source", Constants.APP_KEY);
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_FINDPWD_GETCODE, "POST", authParam,
				accessToken, new RequestHeader());
	}

	/**
	 * Its authCode is sent on its own; the source key is not added.
	 */
	public String requestFindPwdCheckCode(Context context,
			AccessToken accessToken, String authCode) throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("authCode", authCode);
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_FINDPWD_CHECK_CODE, "POST", authParam,
				accessToken, new RequestHeader());
	}

	/**
	 * accessToken must be non-null, since getToken() is called on it directly. The new password is
	 * encrypted with the token as input, then "ciphertext" is derived from the token and that
	 * encrypted value, so it must be computed after content.
	 */
	public String requestFindPwdChange(Context context,
			AccessToken accessToken, String verifyCode, String newPwd)
			throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("verifyCode", verifyCode);
		String content = MyCoder.encryptPwd(accessToken.getToken(), newPwd);
		authParam.add("password", content);
		authParam.add("ciphertext", Util.getCiphertext(accessToken.getToken(), content));
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_FINDPWD_CHANGE, "POST", authParam, accessToken,
				new RequestHeader());
	}

	/**
	 * "ciphertext" is encryptCertification over the token followed by the encrypted new password;
	 * for token "abc" and content "XYZ" the input is "abcXYZ". The old password is sent as an MD5
	 * hex digest.
	 */
	public String requestFindPwdChangeByOld(Context context,
			AccessToken accessToken, String oldPwd, String newPwd)
			throws NearMeException {
		AccountParams authParam = new AccountParams();
		String content = MyCoder.encryptPwd(accessToken.getToken(), newPwd);
		authParam.add("newPwd", content);
		String oldPwdMD5 = DigestUtils.md5Hex(oldPwd);
		authParam.add("oldPwd", oldPwdMD5);
		String ciphertextInfo = accessToken.getToken() + content;
		String encryptCertification = MyCoder.encryptCertification(ciphertextInfo);
		authParam.add("ciphertext", encryptCertification);
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_FINDPWD_CHANGE_BY_OLD, "POST", authParam,
				accessToken, new RequestHeader());
	}

	public String requestGetGreetMsg(Context context, AccessToken accessToken)
			throws NearMeException {
		AccountParams authParam = new AccountParams();
		Display dis = ViewUtil.getPhoneDisplay(context);
		// Height comes first; a display reporting height 1920 and width 1080 gives "1920*1080",
		// and the values follow the orientation at call time.
		authParam.add("screenSize", dis.getHeight() + "*" + dis.getWidth());
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_GET_GREET_MSG, "POST", authParam, accessToken,
				new RequestHeader());
	}

	public String requestGetPushAD(Context context, AccessToken accessToken)
			throws NearMeException {
		AccountParams authParam = new AccountParams();
		Display dis = ViewUtil.getPhoneDisplay(context);
		// Same screen-size format as requestGetGreetMsg.
		authParam.add("screenSize", dis.getHeight() + "*" + dis.getWidth());
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_GET_PUSH_AD, "POST", authParam, accessToken,
				new RequestHeader());
	}

	public String modifyUserInfoByGame(Context context,
			AccessToken accessToken, UserInfo userInfo) throws NearMeException {
		AccountParams authParam = new AccountParams();
		// A boolean flag is sent as "1" for true and "0" for false.
		authParam.add("sex", userInfo.sex ? "1" : "0");
		authParam.add("name", userInfo.nickname);
		// The profile picture is sent as a Base64 string produced from the bitmap.
		authParam.add("avatarContent", ViewUtil.getBitmapStrBase64(userInfo.profilePictureBitmap));
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_ASK_MODIFY_USERINFO, "POST", authParam,
				accessToken, new RequestHeader());
	}

	/**
	 * First step of binding a phone: asks the server to send a code to this number.
	 */
	public String bindVisitorSendCode(Context context,
			AccessToken accessToken, String mobile) throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("mobile", mobile);
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_BIND_PHONE_SEND_CODE, "POST", authParam,
				accessToken, new RequestHeader());
	}

	/**
	 * Second step: send the same mobile with the code received, plus the device identity from
	 * Util.
	 */
	public String bindVisitorByCode(Context context, AccessToken accessToken,
			String mobile, String verifyCode) throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("mobile", mobile);
		authParam.add("verifyCode", verifyCode);
		authParam.add("userIdentity", Util.getUserIdentity(context));
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_BIND_PHONE, "POST", authParam, accessToken,
				new RequestHeader());
	}

	public String getParam(Context context) throws NearMeException {
		AccountParams authParam = new AccountParams();
		// Like updateToken, this sends the text "null" and no token.
		authParam.add("oauth_callback", "null");
		return NetWorkHelper.openUrl(context, URLProvider.URL_GET_CP_CODE,
				"POST", authParam, null, new RequestTokenHeader());
	}

	/**
	 * Posts to the same URL as getGCUserInfo, adding nickName to the source key.
	 */
	public String setUserNickName(Context context, AccessToken accessToken,
			String nick) throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("source", Constants.APP_KEY);
		authParam.add("nickName", nick);
		return NetWorkHelper.openUrl(context, URLProvider.URL_ASK_GC_USERINFO,
				"POST", authParam, accessToken, new RequestHeader());
	}

	public String getUserBalance(Context context, AccessToken accessToken)
			throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("source", Constants.APP_KEY);
		return NetWorkHelper.openUrl(context, URLProvider.URL_ASK_GC_USER_BALANCE,
				"POST", authParam, accessToken, new RequestHeader());
	}

	public String getExchangeRate(Context context, AccessToken accessToken)
			throws NearMeException {
		AccountParams authParam = new AccountParams();
		// The type is fixed to "1".
		authParam.add("type", "1");
		return NetWorkHelper.openUrl(context, URLProvider.URL_GET_EXCHANGE_RATE,
				"POST", authParam, accessToken, new RequestHeader());
	}

	public String requestPayment(Context context, AccessToken accessToken,
			ProductInfo proInfo) throws NearMeException {
		AccountParams authParam = new AccountParams();
		// Numeric fields are turned into strings by concatenation; an amount of 100 becomes "100".
		authParam.add("amount", proInfo.getAmount() + "");
		authParam.add("productName", proInfo.getProductName());
		authParam.add("productDesc", proInfo.getProductName());
		authParam.add("callBackUrl", proInfo.getCallBackUrl());
		authParam.add("type", proInfo.getType() + "");
		authParam.add("partnerOrder", proInfo.getPartnerOrder());
		authParam.add("count", proInfo.getCount() + "");
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_REQUEST_PAYMENT, "POST", authParam,
				accessToken, new RequestHeader());
	}

	public String requestShare(Context context, AccessToken accessToken,
			String contents) throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("content", contents);
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_REQUEST_SHARE, "POST", authParam, accessToken,
				new RequestHeader());
	}

	/**
	 * Convenience overload: the type comes from proInfo and the package name from the calling
	 * Context.
	 */
	public String requestCreateOrder(Context context, AccessToken accessToken,
			ProductInfo proInfo) throws NearMeException {
		return requestCreateOrder(context, accessToken, proInfo, proInfo.getType() + "",
				context.getPackageName());
	}

	/**
	 * Unlike requestPayment, this sends productDesc and appPackage but no partnerOrder or count.
	 */
	public String requestCreateOrder(Context context, AccessToken accessToken,
			ProductInfo proInfo, String type, String appPackage) throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("amount", proInfo.getAmount() + "");
		authParam.add("type", type);
		authParam.add("productName", proInfo.getProductName());
		authParam.add("productDesc", proInfo.getProductDesc());
		authParam.add("appPackage", appPackage);
		authParam.add("callBackUrl", proInfo.getCallBackUrl());
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_CREATE_ORDER, "POST", authParam, accessToken,
				new RequestHeader());
	}

	public String requestRefund(Context context, AccessToken accessToken,
			OrderInfo orderInfo) throws NearMeException {
		AccountParams authParam = new AccountParams();
		authParam.add("amount", orderInfo.getAmount() + "");
		authParam.add("productName", orderInfo.getProductName());
		authParam.add("partnerOrder", orderInfo.getPartnerOrder());
		authParam.add("notifyId", orderInfo.getNotifyId());
		authParam.add("callBackUrl", orderInfo.getCallBackUrl());
		// The server field name is "refound_sign" exactly as written here.
		authParam.add("refound_sign", orderInfo.getSign());
		return NetWorkHelper.openUrl(context, URLProvider.URL_REFOUND, "POST",
				authParam, accessToken, new RequestHeader());
	}

	/**
	 * Sends the user name and password directly with x_auth_mode "client_auth" and no token, then
	 * stores the parsed access token, replacing any earlier one.
	 */
	public String getXauthAccessToken(Context context, String oauth_username,
			String oauth_password) throws NearMeException {
		AccountParams postParams = new AccountParams();
		postParams.add("x_auth_username", oauth_username);
		postParams.add("x_auth_password", oauth_password);
		postParams.add("x_auth_mode", "client_auth");
		String rlt = NetWorkHelper.openUrl(context, URLProvider.URL_XOAUTH, "POST",
				postParams, null, new XAuthHeader());
		this.mAccessToken = new AccessToken(rlt);
		return rlt;
	}

	/**
	 * A GET to a fixed URL with no token; the order id goes in as "partner_order".
	 */
	public String getNotifyId(Context context, String orderId)
			throws NearMeException {
		AccountParams postParams = new AccountParams();
		postParams.add("partner_order", orderId);
		return NetWorkHelper.openUrl(context,
				"http://gamecenter.example:8080/gamecenter/get_notify_id_url", "GET", postParams, null,
				new RequestTokenHeader());
	}

	/**
	 * Same encrypt, verify and decode sequence as getVerifyCode.
	 */
	public String oneKeyReg(Context context, String content)
			throws NearMeException {
		AccountParams postParams = new AccountParams();
		postParams.encryptContent = content;
		postParams.needEncrypt = true;
		String rlt = NetWorkHelper.openUrl(context,
				URLProvider.URL_REG_ONEKEYREG, "POST", postParams, null,
				new RequestHeader());
		String resultString = null;
		try {
			resultString = getResponseBodyAsString(rlt);
			if (resultString == null) {
				throw new Exception("getResponseBodyAsString == null");
			}
			return resultString;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NearMeException(e);
		}
	}

	/**
	 * Needs no token and sends only the source key.
	 */
	public String visitorReg(Context context) throws NearMeException {
		AccountParams postParams = new AccountParams();
		postParams.add("source", Constants.APP_KEY);
		return NetWorkHelper.openUrl(context,
				URLProvider.URL_VISITOR_REG, "POST", postParams, null,
				new RequestTokenHeader());
	}

	public String getPayType(Context context) throws NearMeException {
		AccountParams postParams = new AccountParams();
		// Ver and language go out twice, as body parameters and as request headers.
		postParams.add("Ver", "2.0");
		postParams.add("language", "zh_CN");
		postParams.addHead("Ver", "2.0");
		postParams.addHead("language", "zh_CN");
		return NetWorkHelper.openUrl(context, URLProvider.URL_GET_PAYTYPE,
				"POST", postParams, null, new RequestTokenHeader());
	}
	
	public String checkToken(Context context, AccessToken accessToken)
	        throws NearMeException {
	    AccountParams authParam = new AccountParams();
	    authParam.add("source", Constants.APP_KEY);
	    return NetWorkHelper.openUrl(context,
	            URLProvider.URL_CHECK_TOKEN, "POST", authParam,
	                    accessToken, new RequestHeader());
	}

	/**
	 * The URL is OPEN_SERVER with the name appended as is, with no separator inserted; "GetNotice"
	 * gives OPEN_SERVER + "GetNotice".
	 */
	private String post(Context context, String name, AccountParams params,
			AccessToken accessToken) throws NearMeException {
		return NetWorkHelper.openUrl(context, URLProvider.OPEN_SERVER + name, "POST", params,
				accessToken, new RequestHeader());
	}

	/**
	 * Builds a fresh AccountParams on each call, so fields one caller adds never leak into another
	 * request; APP_KEY is read at that moment.
	 */
	private AccountParams source() {
		AccountParams authParam = new AccountParams();
		authParam.add("source", Constants.APP_KEY);
		return authParam;
	}

	public String getGCUserInfo4CPServer(Context context, AccessToken accessToken)
			throws NearMeException {
		return post(context, "GetUserInfo4CP", source(), accessToken);
	}

	public String getUserMsgCount(Context context, AccessToken accessToken)
			throws NearMeException {
		return post(context, "GetUserMsgCount", source(), accessToken);
	}

	public String getUserNDou(Context context, AccessToken accessToken)
			throws NearMeException {
		return post(context, "GetUserNDou", source(), accessToken);
	}

	public String getNotice(Context context, AccessToken accessToken, String version)
			throws NearMeException {
		// Adds version to the source key before posting to GetNotice.
		AccountParams authParam = source();
		authParam.add("version", version);
		return post(context, "GetNotice", authParam, accessToken);
	}

	/**
	 * Sends version, uid and packageName with the source key.
	 */
	public String requestGetMyGame(Context context, AccessToken accessToken, String version,
			String uid, String packageName) throws NearMeException {
		AccountParams authParam = source();
		authParam.add("version", version);
		authParam.add("uid", uid);
		authParam.add("packageName", packageName);
		return post(context, "GetMyGame", authParam, accessToken);
	}

	/**
	 * Reads the NDouProductInfo fields directly; amount is concatenated into a string.
	 */
	public String requestNDouPayment(Context context, AccessToken accessToken,
			NDouProductInfo proInfo) throws NearMeException {
		AccountParams authParam = source();
		authParam.add("amount", proInfo.amount + "");
		authParam.add("productName", proInfo.productName);
		authParam.add("partnerOrder", proInfo.partnerOrder);
		authParam.add("callBackUrl", proInfo.callBackUrl);
		return post(context, "NDouPayment", authParam, accessToken);
	}

	/** urlKey: the name of a URL field of URLProvider. */
	public String postInfo(Context context, AccessToken accessToken, String info, String urlKey,
			int uid) throws NearMeException {
		AccountParams authParam = source();
		authParam.add("info", info);
		authParam.add("uid", uid + "");
		try {
			return postInfo(context, accessToken, authParam,
					(String) URLProvider.class.getField(urlKey).get(null));
		} catch (ReflectiveOperationException e) {
			throw new NearMeException(e);
		}
	}

	/**
	 * Posts the given params to a full URL; unlike the other overload it adds no source key.
	 */
	public String postInfo(Context context, AccessToken accessToken, AccountParams params,
			String url) throws NearMeException {
		return NetWorkHelper.openUrl(context, url, "POST", params, accessToken, new RequestHeader());
	}

	/**
	 * Adds simIndex to the caller's own AccountParams object before posting, so that object is
	 * changed after the call.
	 */
	public String getRegSetNewPwdInfo(Context context, AccessToken accessToken,
			AccountParams params, int simIndex) throws NearMeException {
		params.add("simIndex", simIndex + "");
		return post(context, "RegSetNewPwd", params, accessToken);
	}

	/**
	 * From here each method passes the caller's params unchanged to one action name; none adds the
	 * source key, so callers supply every field.
	 */
	public String sdkSwitchFlag(Context context, AccessToken accessToken, AccountParams params)
			throws NearMeException {
		return post(context, "SdkSwitchFlag", params, accessToken);
	}

	public String getOneKeyRegCtrInfo(Context context, AccessToken accessToken,
			AccountParams params) throws NearMeException {
		return post(context, "OneKeyRegCtrInfo", params, accessToken);
	}

	public String getOneKeyRegInfo(Context context, AccessToken accessToken,
			AccountParams params) throws NearMeException {
		return post(context, "OneKeyRegInfo", params, accessToken);
	}

	public String regBySendCode(Context context, AccessToken accessToken, AccountParams params)
			throws NearMeException {
		return post(context, "RegBySendCode", params, accessToken);
	}

	public String checkCodeAndReg(Context context, AccessToken accessToken, AccountParams params)
			throws NearMeException {
		return post(context, "CheckCodeAndReg", params, accessToken);
	}

	public String regByPwd(Context context, AccessToken accessToken, AccountParams params)
			throws NearMeException {
		return post(context, "RegByPwd", params, accessToken);
	}

	public String completeVisitorReg(Context context, AccessToken accessToken,
			AccountParams params) throws NearMeException {
		return post(context, "CompleteVisitorReg", params, accessToken);
	}

	/**
	 * Posts to the action "BindPhoneSendCode"; bindPhoneNewTwo then completes the binding with the
	 * code.
	 */
	public String bindPhoneNewOne(Context context, AccessToken accessToken, AccountParams params)
			throws NearMeException {
		return post(context, "BindPhoneSendCode", params, accessToken);
	}

	public String bindPhoneNewTwo(Context context, AccessToken accessToken, AccountParams params)
			throws NearMeException {
		return post(context, "BindPhoneByCode", params, accessToken);
	}

	public String bindByMail(Context context, AccessToken accessToken, AccountParams params)
			throws NearMeException {
		return post(context, "BindByMail", params, accessToken);
	}

	/**
	 * Password recovery by mail takes a single request.
	 */
	public String findPwdByMail(Context context, AccessToken accessToken, AccountParams params)
			throws NearMeException {
		return post(context, "FindPwdByMail", params, accessToken);
	}

	/**
	 * Phone password recovery runs in three calls: send the code, check it, then modify the
	 * password.
	 */
	public String findPwdByPhoneSendCode(Context context, AccessToken accessToken,
			AccountParams params) throws NearMeException {
		return post(context, "FindPwdByPhoneSendCode", params, accessToken);
	}

	public String findPwdByPhoneCheckCode(Context context, AccessToken accessToken,
			AccountParams params) throws NearMeException {
		return post(context, "FindPwdByPhoneCheckCode", params, accessToken);
	}

	public String findPwdByPhoneModify(Context context, AccessToken accessToken,
			AccountParams params) throws NearMeException {
		return post(context, "FindPwdByPhoneModify", params, accessToken);
	}

	/**
	 * The three KeBi methods differ only in action name; the voucher pay-parameter request is
	 * separate from the voucher payment itself.
	 */
	public String requestKeBiPayment(Context context, AccessToken accessToken,
			AccountParams params) throws NearMeException {
		return post(context, "KebiPayment", params, accessToken);
	}

	public String requestKeBiVoucherPayment(Context context, AccessToken accessToken,
			AccountParams params) throws NearMeException {
		return post(context, "KebiVoucherPayment", params, accessToken);
	}

	public String requestKeBiVoucherPayParams(Context context, AccessToken accessToken,
			AccountParams params) throws NearMeException {
		return post(context, "KebiVoucherPayParams", params, accessToken);
	}
}
