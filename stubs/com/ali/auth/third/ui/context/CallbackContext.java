// Stand-in for the Taobao sign-in SDK (not served): takes activity results; this stand-in starts no screens, so it has none to handle.
package com.ali.auth.third.ui.context;

import android.content.Intent;

public class CallbackContext {
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
