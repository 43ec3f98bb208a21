/*
 * Checks that MoneyActivity shows the signed-in user's balance and score, and that a stored user
 * whose cookies are gone is removed from the "user" preferences. open() waits until m_score_info
 * is shown, and the values are read after that.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.PersistentCookieStore;
import com.valnomex.R;
import com.valnomex.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoneyActivityTest {

    @Test
    public void showsTheUsersBalanceAndScoreAndOpensMyScore() {
        Ui.signIn("t5-money");
        // signToday adds one daily sign-in, which the test expects to be worth 5 points, shown as
        // "5积分".
        SignActivityTest.signToday();

        MoneyActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals("0.00", text(activity, R.id.money));
        assertEquals("0.00", text(activity, R.id.money_xj));
        assertEquals("5积分", text(activity, R.id.score));

        activity.findViewById(R.id.my_score).performClick();
        assertEquals(MyScoreActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredUserWhoseSessionTheServerDoesNotKnowIsCleared() {
        Ui.signIn("t5-money-gone");
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the cookie store drops the session while the "user" preferences still hold
        // userid, as the next assert confirms.
        new PersistentCookieStore(app).clear();
        assertTrue(app.getSharedPreferences("user", Context.MODE_PRIVATE).contains("userid"));

        MoneyActivity activity = open();
        assertTrue(app.getSharedPreferences("user", Context.MODE_PRIVATE).getAll().isEmpty());
        // With the user cleared, the score text stays empty instead of showing a value.
        assertEquals("", text(activity, R.id.score));
    }

    private static MoneyActivity open() {
        MoneyActivity activity = Robolectric.buildActivity(MoneyActivity.class).setup().get();
        Ui.waitFor(() -> activity.findViewById(R.id.m_score_info).isShown());
        return activity;
    }

    private static String text(MoneyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
