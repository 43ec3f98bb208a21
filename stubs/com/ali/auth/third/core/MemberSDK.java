// Stand-in for the Taobao sign-in SDK (not served): hands out its one service, LoginService.
package com.ali.auth.third.core;

import com.ali.auth.third.login.LoginService;

public class MemberSDK {
	private static final LoginService loginService = new LoginService();

	public static <T> T getService(Class<T> type) {
		return type.cast(loginService);
	}
}
