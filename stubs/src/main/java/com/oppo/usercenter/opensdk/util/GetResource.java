/* Stand-in for the outside user-center open SDK's GetResource, written from the project's callers: resources by name. */
package com.oppo.usercenter.opensdk.util;

import android.content.Context;

public class GetResource {

	public static int getStringResource(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
