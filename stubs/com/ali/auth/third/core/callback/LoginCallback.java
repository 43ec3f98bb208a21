// Stand-in for the Taobao sign-in SDK (not served): the result callback of LoginService.auth.
package com.ali.auth.third.core.callback;

import com.ali.auth.third.core.model.Session;

public interface LoginCallback {
	void onSuccess(Session session);

	void onFailure(int code, String msg);
}
