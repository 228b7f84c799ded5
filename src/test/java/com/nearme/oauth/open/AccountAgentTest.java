package com.nearme.oauth.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.nearme.gamecenter.open.core.util.MyCoder;
import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccessToken;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.model.UserInfo;
import com.nearme.oauth.net.NetWorkHelper;
import com.nearme.oauth.net.RequestHeader;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.oauth.util.RsaCoder;
import com.nearme.standin.AccountServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountAgentTest {
	private static AccountServer server;
	private final Context context = RuntimeEnvironment.getApplication();
	private final AccountAgent agent = AccountAgent.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		server = AccountServer.start();
		URLProvider.LOCAL_SERVER = server.url();
		URLProvider.init();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void logInWithNameAndPassword() throws Exception {
		server.register("alice", "secret1");
		AccessToken at = new AccessToken(agent.getXauthAccessToken(context, "alice", "secret1"));
		assertEquals("alice", new UserInfo(agent.getGCUserInfo(context, at)).username);
		try {
			agent.getXauthAccessToken(context, "alice", "secret2");
			fail();
		} catch (NearMeException e) {
			assertEquals(3008, e.statusCode);
			assertEquals(1006, e.changeCauseToCode());
		}
	}

	@Test
	public void visitorReadsItsUserInfo() throws Exception {
		AccessToken at = new AccessToken(agent.visitorReg(context));
		assertEquals("VISITOR", new UserInfo(agent.getGCUserInfo(context, at)).jsonObject.getString("status"));
	}

	@Test
	public void registerByPhoneThenLogIn() throws Exception {
		String mobile = "13800000001";
		JSONObject code = new JSONObject(agent.getVerifyCode(context, new JSONObject().put("mobile", mobile).toString()));
		assertEquals(server.lastCode(mobile), code.getString("authCode"));
		String pwdEnc = MyCoder.encryptPwd(mobile, "phonePwd1");
		JSONObject reg = new JSONObject().put("mobile", mobile).put("userfrom", "1001").put("password", pwdEnc)
				.put("ciphertext", MyCoder.encryptCertification(mobile + pwdEnc))
				.put("verifyCode", code.getString("verifyCode"));
		assertEquals("1001", new JSONObject(agent.completeReg(context, reg.toString())).getString("result"));
		assertNotNull(new AccessToken(agent.getXauthAccessToken(context, mobile, "phonePwd1")).getToken());
	}

	@Test
	public void tokenTheServerForgotMapsTo1005() throws Exception {
		server.register("bob", "secret3");
		AccessToken at = new AccessToken(agent.getXauthAccessToken(context, "bob", "secret3"));
		server.expire(at.getToken());
		try {
			agent.checkToken(context, at);
			fail();
		} catch (NearMeException e) {
			assertEquals(1005, e.changeCauseToCode());
		}
	}

	@Test
	public void signedReplyCheckRejectsAnotherResponse() throws Exception {
		AccountParams params = new AccountParams();
		params.needEncrypt = true;
		params.encryptContent = "{\"mobile\":\"13800000002\"}";
		JSONObject reply = new JSONObject(NetWorkHelper.openUrl(context, URLProvider.URL_REG_GET_VERIFY_CODE, "POST",
				params, null, new RequestHeader()));
		assertTrue(RsaCoder.doCheck(reply.getString("response"), reply.getString("sign")));
		String forged = Base64.encodeToString("{\"result\":\"1001\"}".getBytes("UTF-8"), Base64.NO_WRAP);
		assertFalse(RsaCoder.doCheck(forged, reply.getString("sign")));
	}
}
