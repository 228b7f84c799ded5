/* Stand-in for the outside NearMe WAP pay SDK's AppInfo (merchant settings), written from the project's callers. */
package com.nearme.wappay;

public class AppInfo {
	public static String NOTIFY_URL;
	public static String PARTNER_ID;
	public static String RSA_PRIVATE_KEY;
}
