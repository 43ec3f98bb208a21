// Stand-in for the Taobao sign-in SDK (not served): auth succeeds only with a Session a test has signed in.
package com.ali.auth.third.login;

import android.app.Activity;

import com.ali.auth.third.core.callback.LoginCallback;
import com.ali.auth.third.core.model.Session;

public class LoginService {
	private static Session session;

	/** Test hook (the app never calls it): the Session auth hands out, or null for none. */
	public static void setSession(Session signedIn) {
		session = signedIn;
	}

	public void auth(Activity activity, LoginCallback callback) {
		if (session != null) {
			callback.onSuccess(session);
		} else {
			callback.onFailure(-1, "未登录淘宝");
		}
	}
}
