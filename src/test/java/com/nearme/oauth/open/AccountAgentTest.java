package com.nearme.oauth.open;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.nearme.gamecenter.open.SdkTestSupport;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.net.NetWorkHelper;
import com.nearme.oauth.net.RequestHeader;
import com.nearme.oauth.provider.URLProvider;
import com.nearme.oauth.util.RsaCoder;

import org.json.JSONObject;
import org.junit.Test;

public class AccountAgentTest extends SdkTestSupport {

	@Test
	public void signedReplyCheckRejectsAnotherResponse() throws Exception {
		AccountParams params = new AccountParams();
		params.needEncrypt = true;
		params.encryptContent = "{\"mobile\":\"13800000002\"}";
		JSONObject reply = new JSONObject(NetWorkHelper.openUrl(app, URLProvider.URL_REG_GET_VERIFY_CODE, "POST",
				params, null, new RequestHeader()));
		assertTrue(RsaCoder.doCheck(reply.getString("response"), reply.getString("sign")));
		String forged = Base64.encodeToString("{\"result\":\"1001\"}".getBytes("UTF-8"), Base64.NO_WRAP);
		assertFalse(RsaCoder.doCheck(forged, reply.getString("sign")));
	}
}
