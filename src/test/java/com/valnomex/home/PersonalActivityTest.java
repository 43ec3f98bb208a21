/*
 * Tests the fifth tab of MainActivity signed in, signed out, and with a stored user the server
 * does not know, plus its about and trade buttons and its stretching header. openTab builds the
 * activity and commits the tab's fragment, setting main and tab for the other helpers. tap reports
 * which activity a click started, or null. Assertions made straight after openTab see what the tab
 * shows from the "user" preferences; Ui.waitFor then lets the server's answer replace it.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {

    /**
     * Set by openTab; every test calls openTab before text, tap or touch read these.
     */
    private MainActivity main;
    private View tab;

    /** Starts MainActivity and taps its 5th radio button, which shows the personal tab. */
    private void openTab() {
        Ui.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.home_radio_button_group)).getChildAt(4).performClick();
        // runs the tab's start alone, so that the server's answer is not yet handled
        main.getSupportFragmentManager().executePendingTransactions();
        tab = main.fragments.get(4).getView();
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        // The same "user" file the app reads; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
    }

    /** Taps the view and returns the class of the activity that the tap started. */
    private String tap(int id) {
        tab.findViewById(id).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // A click that started nothing gives null, so callers can assertNull on it.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void signedInShowsTheStoredUserThenTheServersAndOpensMoneyAndFavourites() {
        Ui.signIn("personal-in");
        // Stored values that differ from the server's let the test see both phases: the stored
        // ones first, then the server's.
        prefs().edit().putString("name", "stored-name").putString("money", "9.99").commit();
        openTab();

        assertEquals(View.GONE, tab.findViewById(R.id.login_lay).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.user_info).getVisibility());
        assertEquals("stored-name", text(R.id.user_name));
        // Money is shown with a ￥ prefix, so the stored "9.99" reads "￥9.99".
        assertEquals("￥9.99", text(R.id.score));
        Ui.waitFor(() -> text(R.id.user_name).equals("personal-in"));
        assertEquals("￥0.00", text(R.id.score));

        assertEquals(MoneyActivity.class.getName(), tap(R.id.my_money));
        assertEquals(FavorActivity.class.getName(), tap(R.id.my_fav));
    }

    @Test
    public void signedOutShowsLoginAndRegisterAndZeroMoneyAndSendsMoneyAndFavouritesToLogin() {
        openTab();

        assertEquals(View.VISIBLE, tab.findViewById(R.id.login_lay).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.user_info).getVisibility());
        assertEquals("￥0.00", text(R.id.score));
        assertEquals(LoginActivity.class.getName(), tap(R.id.login_btn));
        assertEquals(RegActivity.class.getName(), tap(R.id.reg_btn));
        assertEquals(LoginActivity.class.getName(), tap(R.id.my_money));
        assertEquals(LoginActivity.class.getName(), tap(R.id.my_fav));
    }

    @Test
    public void aStoredUserWhoseSessionTheServerDoesNotKnowIsSignedOut() {
        // A userid is written without signing in, so there is no session for it.
        prefs().edit().putString("userid", "999").putString("name", "gone").putString("money", "5.00").commit();
        openTab();
        assertEquals("gone", text(R.id.user_name));

        Ui.waitFor(() -> tab.findViewById(R.id.login_lay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.user_info).getVisibility());
        assertEquals("￥0.00", text(R.id.score));
        // The whole file is cleared, not only userid.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), tap(R.id.my_money));
    }

    @Test
    public void aboutOpensTheAboutPageAndTheTradeButtonsOpenNothing() {
        openTab();
        tab.findViewById(R.id.my_about).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(WebLoadsActivity.class.getName(), about.getComponent().getClassName());
        // The about page's URL is the base web string followed by index.php?g=api&m=about.
        assertEquals(main.getString(R.string.web) + "index.php?g=api&m=about", about.getStringExtra("url"));

        // The trade stand-in answers "not done" and the app leaves the screen as it is.
        for (int id : new int[] {R.id.carts, R.id.all_order, R.id.order_d, R.id.order_fh, R.id.order_sh, R.id.order_tk}) {
            assertNull(tap(id));
        }
        // getTextOfLatestToast is null, so the trade buttons showed no toast either.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullingDownAtTheTopStretchesTheHeaderUpToItsLimitAndItSpringsBack() {
        openTab();
        View header = tab.findViewById(R.id.top_bg);
        Ui.waitFor(() -> header.getHeight() > 0);
        int height = header.getHeight();
        int y = height - 5; // on the header, below its buttons
        touch(MotionEvent.ACTION_DOWN, y);
        touch(MotionEvent.ACTION_MOVE, y);
        // A drag of 80 pixels grows the header by 40: half the finger's travel.
        touch(MotionEvent.ACTION_MOVE, y + 80);
        Ui.waitFor(() -> true);
        assertEquals(height + 40, header.getHeight());
        // A 4 × height drag would add 2 × height at half rate, but the header is capped at twice
        // its first height, for example 200 for a 100-pixel header.
        touch(MotionEvent.ACTION_MOVE, y + 4 * height);
        Ui.waitFor(() -> true);
        assertEquals(2 * height, header.getHeight());

        touch(MotionEvent.ACTION_UP, y + 4 * height);
        // On release the header shrinks back over time, so the test waits instead of asserting at
        // once.
        Ui.waitFor(() -> header.getHeight() == height);
    }

    /** A finger on the tab's scroll view (the DampView) at the middle of the screen's width. */
    private void touch(int action, int y) {
        long now = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, action, tab.getWidth() / 2, y, 0));
    }
}
