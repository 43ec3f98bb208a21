/*
 * createClient builds a new AsyncHttpClient on each call with a 30 second timeout and a
 * PersistentCookieStore on the given context, so every client shares the same cookies and they
 * outlast the process.
 */
package com.valnomex.plug;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Makes the AsyncHttpClient the screens share: 30 s timeout, cookies kept in the
 * PersistentCookieStore that the screens read the session cookies from.
 */
public class HttpClientFactory {

	private Context context;

	public HttpClientFactory(Context context) {
		this.context = context;
	}

	public AsyncHttpClient createClient() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30 * 1000);
		client.setCookieStore(new PersistentCookieStore(context));
		return client;
	}
}
