/* Stand-in for the outside NearMe WAP pay SDK's Constants (debug flag), written from the project's callers. */
package com.nearme.wappay.util;

public class Constants {
	public static boolean Debug;
}
