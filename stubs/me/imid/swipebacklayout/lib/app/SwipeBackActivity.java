// Stand-in for the SwipeBackLayout library (not served): the activity base class, without the swipe gesture.
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;

public class SwipeBackActivity extends Activity {
}
