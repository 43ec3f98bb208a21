// Stand-in for the Umeng share SDK (not served): the share platforms ItemViewActivity lists.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, QQ, WEIXIN, WEIXIN_CIRCLE, QZONE, EMAIL, SMS
}
