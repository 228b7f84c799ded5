/* Stand-in for the outside user-center open SDK's CheckSimListener, written from the project's callers. */
package com.oppo.usercenter.opensdk.login;

import com.oppo.usercenter.opensdk.parse.CheckSimStateTask;

public interface CheckSimListener {
	void onCheckCompleted(CheckSimStateTask.CheckSimResult result);
}
