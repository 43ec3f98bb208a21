// Stand-in for the Taobao sign-in SDK (not served): the signed-in Taobao user.
package com.ali.auth.third.core.model;

public class Session {
	public String nick;
	public String openId;
	public String openSid;
	public String avatarUrl;
}
