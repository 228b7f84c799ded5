/*
 * Stand-in for the outside vendor user-center SDK's UCReqHandler, written from the project's callers:
 * the Handler that receives a UserEntity in msg.obj, on the main thread. Activities make it before
 * they are attached, so the context is not used.
 */
package com.oppo.usercenter.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UCReqHandler extends Handler {

	public UCReqHandler(Context context) {
		super(Looper.getMainLooper());
	}
}
