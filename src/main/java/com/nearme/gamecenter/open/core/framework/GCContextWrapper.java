/*
 * Holds a GCContext for subclasses such as AccountManager and ApiManager, and gives them its
 * Android Context.
 */
package com.nearme.gamecenter.open.core.framework;

import android.content.Context;

public abstract class GCContextWrapper {

	private GCContext mGCContext;

	public GCContextWrapper(GCContext mGCContext) {
		this.mGCContext = mGCContext;
	}

	public GCContext getGCContext() {
		return mGCContext;
	}

	public Context getContext() {
		return mGCContext.getAndroidContext();
	}

}
