/*
 * Base of the stand-ins for the outside user-center open SDK's background tasks, written from the
 * project's callers. There is no user-center server here, so every task answers with a failure code.
 */
package com.oppo.usercenter.opensdk.parse;

import android.os.AsyncTask;

public abstract class UcTask<P, R> extends AsyncTask<P, Void, R> {
	/** Result code of a task whose user-center server is not reachable. */
	public static final int NO_SERVICE = 1005;

	@SuppressWarnings("unchecked")
	public void executeCompat(P params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
