/*
 * Base of the stand-ins for the outside user-center open SDK's background tasks, written from the
 * project's callers. Each task answers from the user center stand-in (usercenter.sdk.AccountAgent).
 */
package com.oppo.usercenter.opensdk.parse;

import android.os.AsyncTask;

import java.lang.reflect.Array;

public abstract class UcTask<P, R> extends AsyncTask<P, Void, R> {
	/** Result code of a check that no SIM passes. */
	public static final int NO_SERVICE = 1005;

	@SuppressWarnings("unchecked")
	public void executeCompat(P params) {
		// an array of the parameters' own class: doInBackground(P...) of a subclass casts to it
		P[] array = (P[]) Array.newInstance(params.getClass(), 1);
		array[0] = params;
		executeOnExecutor(THREAD_POOL_EXECUTOR, array);
	}
}
