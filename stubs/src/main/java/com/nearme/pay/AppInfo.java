/* Stand-in for the outside NearMe pay plugin's AppInfo (merchant settings), written from the project's callers. */
package com.nearme.pay;

public class AppInfo {
	public static String NOTIFY_URL;
	public static String PARTNER_ID;
}
