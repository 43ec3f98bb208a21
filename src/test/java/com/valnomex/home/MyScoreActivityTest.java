/*
 * Checks MyScoreActivity's total and score log after daily sign-ins made through
 * SignActivityTest.signToday, its pull-to-refresh reload, and its request for the next page at the
 * list's end, including with the server down. rows counts the list's entries minus header and
 * footer views. pullDown sends a raw finger drag to any view, and the pull-to-refresh view is what
 * the tests pass to it.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valnomex.R;
import com.valnomex.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyScoreActivityTest {

    @Test
    public void showsTheTotalAndTheLogWithGainsInRedAndTheHeaderOpensSign() {
        Ui.signIn("t5-score");
        SignActivityTest.signToday();
        MyScoreActivity activity = open();
        assertEquals("5", text(activity, R.id.score_total));
        assertEquals(1, rows(activity));
        // The row is read once a view with id action exists; its parent is taken as the whole row,
        // to find the row's score next to it.
        Ui.waitFor(() -> list(activity).findViewById(R.id.action) != null);
        View row = (View) list(activity).findViewById(R.id.action).getParent();
        assertEquals("每日签到", ((TextView) row.findViewById(R.id.action)).getText().toString());
        TextView score = (TextView) row.findViewById(R.id.score);
        assertEquals("+5", score.getText().toString());
        // A gain has a "+" and the R.color.reds colour, which is resolved from resources so the
        // value itself is not written into the test.
        assertEquals(activity.getResources().getColor(R.color.reds), score.getCurrentTextColor());

        activity.findViewById(R.id.score_action).performClick();
        assertEquals(SignActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pullDownReloadsAndTheEndAsksForTheNextPage() {
        Ui.signIn("t5-score-pull");
        MyScoreActivity activity = open();
        assertEquals("0", text(activity, R.id.score_total));
        assertEquals(0, rows(activity));

        // The sign-in happens after the first load, so the list shows it only after a pull
        // reloads.
        SignActivityTest.signToday();
        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.score);
        pullDown(pull);
        // Still refreshing as soon as pullDown returns shows the release passed the refresh
        // threshold; the wait below covers the reload itself.
        assertTrue(pull.isRefreshing());
        Ui.waitFor(() -> rows(activity) == 1);
        assertEquals("5", text(activity, R.id.score_total));
        assertFalse(pull.isRefreshing());

        // A failed reload must still end refreshing and keep the row already shown.
        Ui.whileDown(() -> {
            pullDown(pull);
            Ui.waitFor(() -> !pull.isRefreshing());
        });
        assertEquals(1, rows(activity));

        // A sign-in a day is the only gain the server logs: one row is all a test can make, so the next
        // page (p=2) comes back empty and the list keeps its row.
        ListView list = list(activity);
        Ui.whileDown(() -> {
            // These arguments are firstVisible, visibleCount and totalCount, and they mark the
            // last item as on screen; for a count of 3 they are (2, 1, 3). The idle state that
            // follows asks for the next page.
            pull.onScroll(list, list.getCount() - 1, 1, list.getCount());
            pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            Ui.waitFor(() -> activity.findViewById(R.id.moredata).getVisibility() == View.VISIBLE);
        });
        pull.onScroll(list, list.getCount() - 1, 1, list.getCount());
        pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // moreloads is shown on the idle call itself, before the answer arrives. Once the answer
        // arrives it is hidden and moredata is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moreloads).getVisibility());
        Ui.waitFor(() -> activity.findViewById(R.id.moredata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.moreloads).getVisibility());
        assertEquals(1, rows(activity));
    }

    @Test
    public void aFailedFirstLoadShowsAnEmptyListThatAPullFills() {
        Ui.signIn("t5-score-down");
        SignActivityTest.signToday();
        ActivityController<MyScoreActivity> controller = Robolectric.buildActivity(MyScoreActivity.class);
        Ui.whileDown(() -> {
            // setup runs create, start and resume inside Ui.whileDown, so the first load happens
            // there.
            controller.setup();
            Ui.waitFor(() -> controller.get().findViewById(R.id.score).isShown());
        });
        MyScoreActivity activity = controller.get();
        assertEquals(0, rows(activity));
        pullDown(activity.findViewById(R.id.score));
        Ui.waitFor(() -> rows(activity) == 1);
        assertEquals("5", text(activity, R.id.score_total));
    }

    private static MyScoreActivity open() {
        MyScoreActivity activity = Robolectric.buildActivity(MyScoreActivity.class).setup().get();
        // The wait requires score_total to be found too, because the tests read it right after
        // open returns.
        Ui.waitFor(() -> activity.findViewById(R.id.score).isShown() && activity.findViewById(R.id.score_total) != null);
        return activity;
    }

    private static ListView list(MyScoreActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.score)).getRefreshableView();
    }

    private static int rows(MyScoreActivity activity) {
        ListView list = list(activity);
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(MyScoreActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Pulls the view down from its top as a finger would, far enough to refresh. */
    static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Moves run from y 30 to 630 in 40-pixel steps, 16 moves in all, then release at 630: a
        // 620-pixel drag from the down at 10.
        for (int y = 30; y <= 630; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 630, 0));
    }
}
