/*
 * Stand-in for the outside vendor user-center SDK's UCReqHandler, written from the project's callers:
 * the Handler that receives a UserEntity in msg.obj.
 */
package com.oppo.usercenter.sdk;

import android.content.Context;
import android.os.Handler;

public class UCReqHandler extends Handler {

	public UCReqHandler(Context context) {
		super(context.getMainLooper());
	}
}
