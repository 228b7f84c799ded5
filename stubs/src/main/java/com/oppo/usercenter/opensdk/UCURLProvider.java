/*
 * Stand-in for the outside user-center open SDK's UCURLProvider, written from the project's callers:
 * the base of the user-center document pages. It points at this machine; a test or the example may set it.
 */
package com.oppo.usercenter.opensdk;

public class UCURLProvider {
	public static String sUserCenterDoc = "http://localhost/usercenter/";

	public static String getUserCenterDoc() {
		return sUserCenterDoc;
	}
}
