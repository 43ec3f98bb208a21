/*
 * Holds one pending push as four strings in the process-wide Application object. setPush
 * overwrites all four, and clearPush resets them to empty strings.
 */
package com.valnomex.plug;

import android.app.Application;

/**
 * The application. Keeps the push that a push handler passed in (type "1" url, "2" item id,
 * "3" category id) until MainActivity opens it and calls clearPush.
 */
public class MainApplication extends Application {

	/**
	 * An empty string means no push is pending; the fields are null only if setPush is given null.
	 */
	private String pushType = "";
	private String pushUrl = "";
	private String pushItemId = "";
	private String pushCid = "";

	public void setPush(String type, String url, String itemId, String cid) {
		pushType = type;
		pushUrl = url;
		pushItemId = itemId;
		pushCid = cid;
	}

	public String getPushType() {
		return pushType;
	}

	public String getPushUrl() {
		return pushUrl;
	}

	public String getPushItemId() {
		return pushItemId;
	}

	public String getPushCid() {
		return pushCid;
	}

	public void clearPush() {
		setPush("", "", "", "");
	}
}
