/*
 * Stand-in for the outside vendor statistics SDK's MobileClickAgent, written from the project's callers.
 * Nothing is sent anywhere: in debug mode each event is only logged.
 */
package com.oppo.statistics.open;

import android.content.Context;
import android.util.Log;

public class MobileClickAgent {
	private static boolean sDebug;

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	public static void addAppStart(Context context, String sessionId, int appCode) {
		log("appStart " + sessionId + " " + appCode);
	}

	public static void setSsoID(Context context, String ssoId) {
		log("ssoId " + ssoId);
	}

	public static void addUserAction(Context context, int actionId, int appCode) {
		log("userAction " + actionId + " " + appCode);
	}

	public static void onEvent(Context context, String eventId, String label, String policy) {
		log("event " + eventId + " " + label);
	}

	public static void uploadAll(Context context) {
		log("uploadAll");
	}

	private static void log(String text) {
		if (sDebug) {
			Log.d("MobileClickAgent", text);
		}
	}
}
