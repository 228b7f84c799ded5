/*
 * Checks that ErrorUtil.checkResult throws NearMeException for "errorCode=..&errorMsg=.." replies
 * and that changeCauseToCode maps them to SDK codes: 6001 to 1005, 5000 to 1004, and 4004 and 3008
 * to 1006. Causes without a code map by kind: a socket timeout gives 1003, another exception gives
 * 1004, and the unknown code 9999 gives 1007. A JSON body passes.
 */
package com.nearme.oauth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;

import org.junit.Test;

import com.nearme.oauth.log.NearMeException;

public class ErrorUtilTest {

	/**
	 * Returns the mapped code of the thrown error; fail throws when nothing was thrown, so the
	 * return 0 only satisfies the compiler.
	 */
	private static int codeOf(String reply) {
		try {
			ErrorUtil.checkResult(reply);
		} catch (NearMeException e) {
			return e.changeCauseToCode();
		}
		fail("no error in " + reply);
		return 0;
	}

	@Test
	public void serverErrorBodiesMapToApiCodes() throws Exception {
		assertEquals(1005, codeOf("errorCode=6001&errorMsg=token%20expired"));
		assertEquals(1004, codeOf("errorCode=5000&errorMsg=system"));
		assertEquals(1006, codeOf("errorCode=4004&errorMsg=bad"));
		assertEquals(1006, codeOf("errorCode=3008&errorMsg=wrong"));
		ErrorUtil.checkResult("{\"BriefUser\":{}}");
	}

	@Test
	public void causesWithoutCodeMapByKind() {
		assertEquals(1003, new NearMeException(new SocketTimeoutException()).changeCauseToCode());
		assertEquals(1004, new NearMeException(new IllegalStateException()).changeCauseToCode());
		assertEquals(1007, new NearMeException(9999).changeCauseToCode());
	}
}
