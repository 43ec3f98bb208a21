// Stand-in for the Umeng share SDK (not served): shares through the platform's ACTION_SEND chooser.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
	private final Activity activity;
	private String title;
	private String text;
	private String targetUrl;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
		return this;
	}

	/** The chooser lists the apps that take text; an image is not sent. */
	public ShareAction withMedia(UMImage image) {
		return this;
	}

	/** The chooser lists the installed apps itself. */
	public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
		return this;
	}

	/** The chooser reports no result, so the listener is never called. */
	public ShareAction setCallback(UMShareListener listener) {
		return this;
	}

	public void open() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, text + " " + targetUrl);
		activity.startActivity(Intent.createChooser(send, "分享到"));
	}
}
