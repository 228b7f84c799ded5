/* Stand-in for the outside vendor EnvConstants (shared debug flag of the pay libraries), written from the project's callers. */
package com.oppo.common;

public class EnvConstants {
	public static boolean DEBUG = false;
}
