/*
 * Stand-in for the account and pay server (not the real service). Tests and the example start it
 * in-process on a free local port (start()) and point the SDK at it (URLProvider.LOCAL_SERVER =
 * url(); URLProvider.init()). It answers the endpoints that the built code calls, by the last part
 * of the path, from an in-memory store of accounts, tokens, SMS codes and orders: replies and
 * result codes as the SDK reads them, errors as "errorCode=..&errorMsg=..[&errorType=..]". It holds
 * the private half of the key whose public half is in RsaCoder: it opens encrypted requests and
 * signs their replies. Amounts are kept in fen. Nothing is paid or credited unless a test calls
 * credit(), addVoucher() or markPaid(lastOrder()); an SMS "sent" to a phone is read with
 * lastCode(), one that the game sends with receiveSms(). Any other path answers the bytes given to
 * page() (HEAD and Range requests too), else a plain HTML page.
 */
package com.nearme.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountServer implements HttpHandler {
	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	private static final String PRIVATE_KEY = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCx5G0a72owHWWjOqJoJfBnsHMvzihGOLxEd3qH6bSLgl3E/wy4/6zVjPC9sOSGSdiD9G1YYfex+oXTbFZ8wOWS46fhdWJoy7gf0X+y4SvU1hEQ/W+Hlu5uEQfqvjoQleJ4B+nS7kjYcir3o57IlmUqfAK1xe5ul+1tQzt9ti5Q2bK15AcIMtRuCle4XZ/ioS3wTl0wJzOMD4mfu9IYsopJgDZEYYU+cMlfzo4i2gUhY/DE+Y2awy6LGROOc//DCjE2lApBZOtFw6M71g5rLABuI6Qvrj6vTIjeKb9DRIdNbmfMCScQmtfIm7nkpTE7OPfiCj9eABsXeHQ+uZ9V7rnBAgMBAAECggEADwNjPeG0yYjBmiwJptaE2otmvUMd3QdOxEx9F9ledmOzPDv2O+rAEGnLq4axUrAKyOApFkt2Vxv4jWZYSkERXvs9oOaCPqvqxyysJVGhnF3QpOlurzfKuZlQXLxfNCUiLtUkI7weg73m6G1zqiQfN52tsN+ahtTlodIJxEtKz2HbmLQFxyvGzVdgysNigf4NyV4Y5wjkwB4PN7xAEjBA+JwtketYneo8tchrL8+GfZJf2g678suH6gyWIYgp385/NrfnWL/vp6zrUTqvzXDBs4ORM4mxcZ6r1q+7yiedldQCnkU6qWFySq1T3J7ckl20XBF4TLnYa/Loysvmv3tjkQKBgQD6wzarkEltKRqZyjVkObLHYLd5/t5BRbdAzacGdLrFO5tkM1SeqryNcAz8wqqhP55fPAEanpRlHysp6NJRtIqtXaotLqUnVSuUU+ub33+KtfKIZjVyVFylWlq2AGKg3zc0RDijOi7rhLVk+TyfmjdRNxJtsc4+1XVF+5iWSzShfQKBgQC1m5ZU4xTF9kpoQEIAQmKJ8ve/o81sO/CLko6gHNkfORIIQucbj4uRPPPtSUmenNBhJc1D73qFlnzsdwJlWE4JLuejjrt9DME0nvib6wpRgy7+HRzsmeD2wLFYgXC/EW8LziyUAktajkAZTrOiMDK5s4ngShxsfXkIgfOPBJxslQKBgDbdbWG+MQKMQsCxSFtEcIRE+f/cLr6zRTQNiuTTt2Wd9BLJVFNe4eBESuMmqHSdWcZWd5teZPN3DVefFB1CVjE2VByMnx/q95z9e4hgLySnSIhlbH42TQr0qPI3RV0TWZ2663VzLn7jS1jrW0NEV6QSW5rak1iWFZGZSbpgfAR1AoGAHzgJ1bnbnlRCYj15mxXOXqx3zmfYLlz3cubUwc1zvZxP7z+g/unkMilqPUY186A9ahXXfXAzfbdq7jNfJBDUCVwY0dL9g/enVuZlEliLQ4vrjh9vE3U4aPKjCfXmbdIPZtYgb6kdTwnZFwCifKUQcz/b2cSjsjq3jbDZL6K5SSkCgYBnln/fDH5kXZp5WcgKb7oQAICl4KtSsOzh/1SeS4bJM0rNbD/hZ/aIBZDZX43V6VXUGroHBUWnBJ0iAmSv9+NCbACJT6aJrFoWZBoHC/Oh3uxnmj6NTLjBdrtw6txQaavP7M8hCiWq1U5KC5APg7yU83ldweqalIvk16sJZ1jejg==";
	/** The number that one-key registration asks the phone to send its IMSI to. */
	public static final String SMS_GATEWAY = "10690000";

	/** An account of the store; tests may read and set its fields. */
	public static class Account {
		public int id;
		public String name, password, nickname, mobile = "", email = "", picture = "", roleInfo;
		public boolean sex = true, visitor;
		/** Kebi in fen, N-dou in units. */
		public long kebi, ndou;
		public int messages;
		/** {id, value in fen, type (1 or 2), least spend in fen} */
		public final List<long[]> vouchers = new ArrayList<long[]>();
		/** "roleId_sysId_roleName" */
		public final List<String> roles = new ArrayList<String>();
	}

	private static class Fail extends RuntimeException {
		final int code;
		final Integer type;

		Fail(int code, String msg, Integer type) {
			super(msg);
			this.code = code;
			this.type = type;
		}
	}

	public final List<Account> accounts = new ArrayList<Account>();
	/** sdkSwitchFlag: true sends new players to registration instead of a visitor account. */
	public boolean registerFirst;
	/** The page getNotice announces, or null. */
	public String notice;
	/** The role (subId) of the last KebiVoucherPayParams order. */
	public String lastRole;
	/** The game id of GetParam and the pay types of GetPayType. */
	public int sysId = 1001;
	public String payTypes = "1,5,6";
	/** Games of GetMyGame, each a JSON object with "packageName". */
	public final JSONArray games = new JSONArray();

	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final Map<String, Integer> revoked = new HashMap<String, Integer>(); // token -> errorType
	private final Map<String, String> codes = new HashMap<String, String>(); // phone -> last SMS code
	private final Map<String, String> pending = new HashMap<String, String>(); // issued code -> what it is for
	private final Map<String, String> sims = new HashMap<String, String>(); // IMSI -> phone that sent it
	private final Map<String, String[]> orders = new HashMap<String, String[]>(); // {name, fen, top-up?, state}
	private final Map<String, byte[]> pages = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private String lastOrder;
	private PrivateKey key;
	private HttpServer server;

	public static AccountServer start() throws Exception {
		AccountServer s = new AccountServer();
		s.key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Account register(String name, String password) {
		Account a = new Account();
		a.id = 10001 + accounts.size();
		a.name = a.nickname = name;
		a.password = password;
		accounts.add(a);
		return a;
	}

	/** The account whose name, phone or e-mail is who, or null. */
	public synchronized Account account(String who) {
		for (Account a : accounts) {
			if (who != null && who.length() > 0 && (who.equals(a.name) || who.equals(a.mobile) || who.equals(a.email))) {
				return a;
			}
		}
		return null;
	}

	public synchronized void credit(String name, long fen) {
		account(name).kebi += fen;
	}

	public synchronized long addVoucher(String name, long fen, int type, long leastSpend) {
		long id = 1 + random.nextInt(1000000);
		account(name).vouchers.add(new long[] { id, fen, type, leastSpend });
		return id;
	}

	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	public synchronized void receiveSms(String from, String body) {
		sims.put(body.trim(), from);
	}

	/** The server forgets the token: later calls with it fail with 6001 and errorType 10000. */
	public synchronized void expire(String token) {
		tokens.remove(token);
		revoked.put(token, 10000);
	}

	/** The pay service reports the order paid; a top-up order credits its amount. */
	public synchronized void markPaid(String order) {
		String[] o = orders.get(order);
		if ("unpaid".equals(o[3]) && "1".equals(o[2])) {
			account(o[0]).kebi += Long.parseLong(o[1]);
		}
		o[3] = "paid";
	}

	/** The order that CreateOrder or KebiVoucherPayParams made last. */
	public synchronized String lastOrder() {
		return lastOrder;
	}

	/** "unpaid" or "paid"; null for an unknown order. */
	public synchronized String orderState(String order) {
		return orders.containsKey(order) ? orders.get(order)[3] : null;
	}

	public synchronized void page(String path, byte[] body) {
		pages.put(path, body);
	}

	@Override
	public synchronized void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> p = params(x.getRequestURI().getRawQuery());
		p.putAll(params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		Matcher m = OAUTH_TOKEN.matcher(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
		String tok = m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
		Object reply;
		try {
			reply = answer(path.substring(path.lastIndexOf('/') + 1), p, tok);
		} catch (Fail f) {
			reply = "errorCode=" + f.code + "&errorMsg=" + enc(f.getMessage()) + (f.type == null ? "" : "&errorType=" + f.type);
		} catch (Exception e) {
			reply = "errorCode=4004&errorMsg=" + enc(String.valueOf(e));
		}
		byte[] body = reply != null ? reply.toString().getBytes(StandardCharsets.UTF_8) : pages.get(path);
		String type = reply != null ? "text/plain; charset=UTF-8" : body != null ? URLConnection.guessContentTypeFromName(path) : null;
		if (body == null) {
			body = ("<html><body><h1>" + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=UTF-8";
		}
		int status = 200;
		String range = x.getRequestHeaders().getFirst("Range");
		if (reply == null && range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			int from = Integer.parseInt(r[0]);
			int to = r[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1]), body.length - 1);
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			body = java.util.Arrays.copyOfRange(body, from, to + 1);
			status = 206;
		}
		x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		if ("HEAD".equals(x.getRequestMethod())) {
			x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			x.sendResponseHeaders(status, -1);
		} else {
			x.sendResponseHeaders(status, body.length);
			x.getResponseBody().write(body);
		}
		x.close();
	}

	private Object answer(String api, Map<String, String> p, String tok) throws Exception {
		Account a;
		String v;
		switch (api) {
		// oauth
		case "XAccessTokenServlet":
			a = account(p.get("x_auth_username"));
			if (a == null) {
				throw new Fail(3005, "no such user", null);
			}
			if (!p.get("x_auth_password").equals(a.password)) {
				throw new Fail(3008, "wrong password", null);
			}
			return tokenText(a);
		case "RegisterVisitor":
			a = register("guest" + (10001 + accounts.size()), null);
			a.visitor = true;
			return tokenText(a) + "&userExist=1";
		case "UpdateAccessToken": // a one-key open token, or the id of a user-centre account
			v = p.get("oauth_login_token");
			v = pending.containsKey(v) ? pending.get(v) : v;
			a = account(v);
			return tokenText(a != null ? a : register(v, null));
		// user
		case "CheckToken":
			user(tok);
			return "ok";
		case "GetUserInfoByGame":
			a = user(tok);
			if (p.containsKey("nickName")) {
				a.nickname = p.get("nickName");
			}
			return brief(a);
		case "GetUserInfo4CP": // token "<token>_<roleId>"
			return brief(user(tok.substring(0, tok.lastIndexOf('_'))));
		case "ModifyUserInfoByGame":
			a = user(tok);
			a.sex = "1".equals(p.get("sex"));
			a.nickname = p.get("name").length() > 0 ? p.get("name") : a.nickname;
			if (p.get("avatarContent").length() > 0) {
				pages.put("/avatar/" + a.id, Base64.getMimeDecoder().decode(p.get("avatarContent")));
				a.picture = url() + "avatar/" + a.id;
			}
			return brief(a);
		case "GetParam":
			return js("sysId", sysId);
		case "GetGreetMsg":
			return js("content", "Hello, " + user(tok).nickname);
		case "GetPushAD":
			user(tok);
			return js("adIcon", url() + "ad.png", "location", "1", "adUrl", url() + "ad");
		case "GetNotice":
			user(tok);
			return js("resultCode", "1001", "result", notice == null ? "0" : "1", "notUrl", notice == null ? "" : notice);
		case "GetUserMsgCount":
			return js("resultCode", "1001", "msgNum", "" + user(tok).messages, "resultMsg", "");
		case "SdkSwitchFlag":
			return "" + registerFirst;
		case "GetMyGame":
			JSONArray list = new JSONArray();
			for (int i = 0; i < games.length(); i++) {
				if (games.getJSONObject(i).optString("packageName").equals(p.get("packageName"))) {
					list.put(games.getJSONObject(i));
				}
			}
			user(tok);
			return js("resultCode", 1001, "resultMsg", "", "games", list);
		case "PostUserRoleInfo":
			user(tok).roleInfo = p.get("info");
			return js("resultCode", "1001", "resultMsg", "");
		case "GenerateFileId":
			a = user(tok);
			v = addRole(a, p.get("gameSysID"), p.get("userFileName"));
			return js("resultCode", "6013", "resultMsg", "", "fileId", v, "gcUid", "" + a.id, "ssoId", "" + a.id, "gameSysID", p.get("gameSysID"));
		// registration: encrypted and signed
		case "NearMeRegReqCode":
			v = open(p).getString("mobile");
			if (!v.matches("1\\d{10}")) {
				return wrap(js("result", "3023", "resultMsg", "number not supported"));
			}
			if (account(v) != null) {
				return wrap(js("result", "3004", "resultMsg", "number registered"));
			}
			return wrap(js("result", "1001", "resultMsg", "", "authCode", sms(v), "verifyCode", issue(v), "deadline", "" + (System.currentTimeMillis() + 600000)));
		case "NearMeRegUser":
			JSONObject r = open(p);
			v = r.getString("mobile");
			if (!v.equals(pending.get(r.getString("verifyCode"))) || !r.optString("authCode").equals(codes.get(v)) || account(v) != null) {
				return wrap(js("result", "2009", "resultMsg", "registration refused"));
			}
			register(v, password(v, r.getString("password"), r.getString("ciphertext"))).mobile = v;
			return wrap(js("result", "1001", "resultMsg", ""));
		case "OneKeyReg":
			v = sims.get(open(p).getString("imsi"));
			if (v == null) {
				return wrap(js("result", "2001", "resultMsg", "no SMS yet"));
			}
			if (account(v) == null) {
				register(v, null).mobile = v;
			}
			return wrap(js("result", "1001", "resultMsg", "", "token", issue(v)));
		case "RegBySendCode":
			v = p.get("mobile");
			if (account(v) != null) {
				return js("resultCode", "3004", "resultMsg", "number registered");
			}
			sms(v);
			return js("resultCode", "1001", "verifyCode", issue(v), "resultMsg", "");
		case "CheckCodeAndReg":
			v = p.get("mobile");
			if (!v.equals(pending.get(p.get("verifycode"))) || !p.get("smsCode").equals(codes.get(v))) {
				return js("resultCode", "2009", "resultMsg", "wrong code");
			}
			if (account(v) != null) {
				return js("resultCode", "3004", "resultMsg", "number registered");
			}
			register(v, password(v, p.get("pwd"), p.get("ciphertext"))).mobile = v;
			return js("resultCode", "1001", "resultMsg", "");
		case "RegByPwd":
			v = p.get("x_auth_username");
			if (account(v) != null) {
				throw new Fail(3002, "name taken", null);
			}
			return tokenText(register(v, password(v, p.get("x_auth_password"), p.get("ciphertext"))));
		case "CompleteVisitorReg":
			a = user(tok);
			v = p.get("userName");
			if (account(v) != null) {
				return js("resultCode", "3002", "resultMsg", "name taken");
			}
			a.password = password(v, p.get("pwd"), p.get("ciphertext"));
			a.name = v;
			a.visitor = false;
			return js("resultCode", "1001", "resultMsg", "");
		case "OneKeyRegCtrInfo":
			String[] imsi = (p.get("imsi") + "@@").split("@@");
			return js("infoNo1", imsi.length > 0 ? gateway(imsi[0]) : "unmatch", "infoNo2", imsi.length > 1 ? gateway(imsi[1]) : "unmatch");
		case "OneKeyRegInfo":
			v = sims.get(p.get("imsi"));
			if (v == null || account(v) != null) {
				return js("resultCode", v == null ? "9004" : "9005", "resultMsg", v == null ? "no SMS yet" : "number registered");
			}
			a = tokens.get(tok);
			return js("resultCode", "9003", "resultMsg", "", "mobile", v, "verifyCode", issue(p.get("imsi")), "isVisitor", a != null && a.visitor ? true : null);
		case "RegSetNewPwd": // a visitor who calls it becomes the account of the phone
			String sim = pending.get(p.get("verifyCode"));
			v = sims.get(sim);
			if (v == null || !v.equals(p.get("mobile")) || account(v) != null) {
				return js("resultCode", "2009", "resultMsg", "registration refused");
			}
			a = tokens.get(tok);
			a = a != null && a.visitor ? a : register(v, null);
			a.password = password(sim, p.get("password"), p.get("ciphertext"));
			a.name = a.mobile = v;
			a.visitor = false;
			String[] t = session(a);
			return js("resultCode", "1001", "resultMsg", "", "token", t[0], "tokenSecret", t[1]);
		// bind and password
		case "BindVisitorSendCode":
		case "BindPhoneSendCode":
			user(tok);
			v = p.get("mobile");
			boolean visitorBind = api.equals("BindVisitorSendCode");
			if (account(v) != null) {
				return visitorBind ? js("result", "3004") : js("resultCode", "3004", "resultMsg", "number registered");
			}
			return visitorBind ? js("result", "ok", "verifyCode", sms(v)) : js("resultCode", "1001", "verifyCode", issue(v + sms(v)));
		case "BindVisitorByCode":
		case "BindPhoneByCode":
			a = user(tok);
			v = p.get("mobile");
			visitorBind = api.equals("BindVisitorByCode");
			if (visitorBind ? !p.get("verifyCode").equals(codes.get(v)) : !(v + p.get("authCode")).equals(pending.get(p.get("verifyCode")))) {
				return visitorBind ? js("result", "3014") : js("resultCode", "2009", "resultMsg", "wrong code");
			}
			a.mobile = v;
			return visitorBind ? js("result", "ok") : js("resultCode", "1001", "resultMsg", "");
		case "BindByMail":
			a = user(tok);
			Account owner = account(p.get("email"));
			if (owner != null && owner != a) {
				return js("resultCode", "3003", "resultMsg", "e-mail taken");
			}
			a.email = p.get("email");
			return js("resultCode", "1001", "resultMsg", "");
		case "FindPwdByMail":
			return js("resultCode", account(p.get("email")) == null ? "3006" : "1001", "resultMsg", "");
		case "FindPassWordSendCode":
		case "FindPwdByPhoneSendCode":
			v = api.equals("FindPassWordSendCode") ? user(tok).mobile : p.get("mobile");
			if (account(v) == null) {
				return js("resultCode", "3007", "resultMsg", "no such phone");
			}
			sms(v);
			return js("resultCode", "1001", "resultMsg", "", "mobile", api.equals("FindPassWordSendCode") ? v.substring(0, 3) + "****" + v.substring(7) : v);
		case "FindPassWordCheckCode":
			a = user(tok);
			return p.get("authCode").equals(codes.get(a.mobile)) ? js("resultCode", "1001", "verifyCode", issue(a.name)) : js("resultCode", "2009");
		case "FindPwdByPhoneCheckCode":
			v = p.get("mobile");
			if (!p.get("authCode").equals(codes.get(v))) {
				return js("resultCode", "2009", "resultMsg", "wrong code");
			}
			String openid = hex();
			pending.put(openid, v);
			return js("resultCode", "1001", "resultMsg", "", "verifyCode", issue(openid), "openid", openid);
		case "FindPassWord":
			a = user(tok);
			if (!a.name.equals(pending.get(p.get("verifyCode")))) {
				return js("resultCode", "2009");
			}
			setPassword(a, password(tok, p.get("password"), p.get("ciphertext")), tok);
			return js("resultCode", "1001");
		case "ModifyPassWord":
			a = user(tok);
			if (a.password == null || !DigestUtils.md5Hex(a.password).equals(p.get("oldPwd"))) {
				return js("resultCode", "3008");
			}
			setPassword(a, password(tok, p.get("newPwd"), p.get("ciphertext")), tok);
			return js("resultCode", "1001");
		case "FindPwdByPhoneModify":
			v = p.get("openid");
			if (!v.equals(pending.get(p.get("verifyCode")))) {
				return js("resultCode", "2009", "resultMsg", "wrong code");
			}
			setPassword(account(pending.get(v)), password(v, p.get("password"), p.get("ciphertext")), null);
			return js("resultCode", "1001", "resultMsg", "");
		// pay
		case "QuerBalance":
			return js("gameBalance", "" + user(tok).kebi);
		case "GetUserNDou":
			return js("resultCode", "1001", "resultMsg", "", "nDou", "" + user(tok).ndou);
		case "GetPayType":
			JSONArray types = new JSONArray();
			for (String c : payTypes.split(",")) {
				types.put(js("code", c));
			}
			return types;
		case "Payment": // amount in fen (the unit of gameBalance, which GameCenterSDK.doPayment compares it with), per item when type is 1
			a = user(tok);
			int type = Integer.parseInt(p.get("type"));
			long fen = Math.round(Double.parseDouble(p.get("amount")) * (type == 1 ? Integer.parseInt(p.get("count")) : 1));
			if (type != 1 && type != 2) {
				return "TYPE_ERROR";
			}
			if (orders.containsKey(p.get("partnerOrder"))) {
				return "fail";
			}
			if (a.kebi < fen) {
				return "USER_BALANCE_NOT_ENOUGH";
			}
			a.kebi -= fen;
			orders.put(p.get("partnerOrder"), new String[] { a.name, "" + fen, "0", "paid" });
			return "ok";
		case "KebiPayment":
		case "KebiVoucherPayment": // price in fen, already less the part (voucherCount) a voucher of the account pays
			a = user(tok);
			fen = (long) Double.parseDouble(p.get("price"));
			long covered = Long.parseLong(p.get("voucherCount"));
			long[] voucher = null;
			for (long[] vo : a.vouchers) {
				voucher = String.valueOf(vo[0]).equals(p.get("voucherId")) && fen + covered >= vo[3] ? vo : voucher;
			}
			long cost = voucher == null ? fen + covered : fen;
			if (orders.containsKey(p.get("partnerOrder"))) {
				return js("resultCode", "1007", "resultMsg", "order exists");
			}
			if (a.kebi < cost) {
				return js("resultCode", "3001", "resultMsg", "balance not enough");
			}
			a.kebi -= cost;
			a.vouchers.remove(voucher);
			orders.put(p.get("partnerOrder"), new String[] { a.name, "" + cost, "0", "paid" });
			return js("resultCode", "1001", "resultMsg", "");
		case "NDouPayment":
			a = user(tok);
			int amount = Integer.parseInt(p.get("amount"));
			if (orders.containsKey(p.get("partnerOrder"))) {
				return "ORDER_REPEAT_ERROR_CODE";
			}
			if (a.ndou < amount) {
				return "USER_INTEGRAL_NOT_ENOUGH";
			}
			a.ndou -= amount;
			orders.put(p.get("partnerOrder"), new String[] { a.name, "0", "0", "paid" });
			return "OK";
		case "CreateOrder": // type 2 buys a product, other types top up Kebi
			a = user(tok);
			v = order(a, Math.round(Double.parseDouble(p.get("amount")) * 100), !"2".equals(p.get("type")));
			return js("order", v, "callBackUrl", p.get("callBackUrl"), "sign", sign(v));
		case "KebiVoucherPayParams": // paid in the pay app
			a = user(tok);
			lastRole = p.get("subId");
			v = order(a, (long) Double.parseDouble(p.get("price")), false);
			return js("resultCode", 1001, "resultMsg", "", "order", v, "sign", sign(v), "recallBack", p.get("callBackUrl"),
					"partnerId", p.get("appKey"), "channelId", p.get("channelId"), "source", p.get("source"));
		case "Share":
			user(tok);
			return new JSONObject().put("RequestResult", js("resultCode", 1001));
		case "RequestVouchersInfo": // info "appKey=..&count=<fen>": the vouchers usable for that spend
			a = user(tok);
			String count = params(p.get("info")).get("count");
			JSONArray vouchers = new JSONArray();
			for (long[] vo : a.vouchers) {
				if (count == null || vo[3] <= Double.parseDouble(count)) {
					vouchers.put(js("vouCount", vo[1], "type", vo[2], "minCousume", vo[3], "id", vo[0]));
				}
			}
			return js("resultCode", vouchers.length() > 0 ? 1001 : 1004, "resultMsg", "", "totalNum", "" + vouchers.length(), "vouList", vouchers);
		default:
			return null;
		}
	}

	private Account user(String tok) {
		Account a = tok == null ? null : tokens.get(tok);
		if (a == null) {
			throw new Fail(6001, "token invalid", revoked.get(tok));
		}
		return a;
	}

	private String[] session(Account a) {
		String[] t = { hex(), hex() };
		tokens.put(t[0], a);
		return t;
	}

	private String tokenText(Account a) throws Exception {
		String[] t = session(a);
		return "oauth_token=" + t[0] + "&oauth_token_secret=" + t[1] + "&id=" + a.id + "&username=" + enc(a.name);
	}

	/** Adds a game role to the account; returns its id. */
	private String addRole(Account a, Object gameSysID, String name) {
		String id = "" + (a.id * 100L + a.roles.size() + 1);
		a.roles.add(id + "_" + gameSysID + "_" + name);
		return id;
	}

	/** The user info; an account without a game role gets one for the game of GetParam, as its user info always has one. */
	private JSONObject brief(Account a) throws Exception {
		if (a.roles.isEmpty()) {
			addRole(a, sysId, a.nickname);
		}
		return new JSONObject().put("BriefUser", js("id", "" + a.id, "userName", a.name, "name", a.nickname, "sex", a.sex,
				"profilePictureUrl", a.picture, "gameBalance", "" + a.kebi, "mobile", a.mobile, "email", a.email,
				"status", a.visitor ? "VISITOR" : "NORMAL", "gcUid", "" + a.id, "emailStatus", a.email.length() > 0,
				"mobileStatus", a.mobile.length() > 0, "fileIdInfo", String.join("|", a.roles)));
	}

	private void setPassword(Account a, String password, String keep) {
		a.password = password;
		for (Iterator<Map.Entry<String, Account>> it = tokens.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Account> e = it.next();
			if (e.getValue() == a && !e.getKey().equals(keep)) {
				revoked.put(e.getKey(), 10001);
				it.remove();
			}
		}
	}

	private String order(Account a, long fen, boolean topUp) {
		lastOrder = "O" + hex().substring(0, 12);
		orders.put(lastOrder, new String[] { a.name, "" + fen, topUp ? "1" : "0", "unpaid" });
		return lastOrder;
	}

	private String sms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		return code;
	}

	private String issue(String what) {
		String code = hex();
		pending.put(code, what);
		return code;
	}

	private static String gateway(String imsi) {
		return imsi.length() > 0 && !imsi.equals("null") ? SMS_GATEWAY : "unmatch";
	}

	/** The password that MyCoder.encryptPwd(key, ..) gave, if ciphertext is Base64(MD5(key + encrypted)). */
	private static String password(String key, String encrypted, String ciphertext) throws Exception {
		if (!Base64.getEncoder().encodeToString(DigestUtils.md5(key + encrypted)).equals(ciphertext)) {
			throw new Fail(4005, "bad ciphertext", null);
		}
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DigestUtils.md5(key), "AES"));
		return new String(aes.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

	/** The JSON of an encrypted request: key=RSA(AES key)&content=AES-GCM(JSON). */
	private JSONObject open(Map<String, String> p) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(p.get("key"))), "AES"),
				new GCMParameterSpec(128, new byte[12]));
		return new JSONObject(new String(aes.doFinal(Base64.getDecoder().decode(p.get("content"))), StandardCharsets.UTF_8));
	}

	private JSONObject wrap(JSONObject inner) throws Exception {
		String response = Base64.getEncoder().encodeToString(inner.toString().getBytes(StandardCharsets.UTF_8));
		return js("response", response, "sign", sign(response));
	}

	private String sign(String text) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	private static JSONObject js(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private String hex() {
		return new BigInteger(128, random).toString(16);
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static Map<String, String> params(String raw) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String kv : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return p;
	}
}
