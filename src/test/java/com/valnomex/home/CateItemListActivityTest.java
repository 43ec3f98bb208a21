/*
 * Drives CateItemListActivity under Robolectric for one category, cid "31" titled "零食", and checks
 * its grid through the pull-to-refresh view. start builds the screen and waits until the pull view
 * shows. items counts the wrapped adapter, so header and footer cells are left out. item and title
 * scroll a position into sight and run the main looper so the child view exists before it is read.
 * Every test calls start first, plainly or inside Ui.whileDown, because the fields are set only
 * there.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.valnomex.R;
import com.valnomex.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CateItemListActivityTest {

    /**
     * Set by start; the helpers below read these fields, so none of them works before start has
     * run.
     */
    private CateItemListActivity activity;
    private PullToRefreshHeadGridView pull;
    private GridView grid;

    /** Opens the items of 零食 (cid 31: five items, fewer than a page). */
    private void start() {
        Ui.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CateItemListActivity.class)
                .putExtra("cid", "31").putExtra("title", "零食");
        activity = Robolectric.buildActivity(CateItemListActivity.class, intent).setup().get();
        pull = (PullToRefreshHeadGridView) activity.findViewById(R.id.temaiggv);
        grid = pull.getRefreshableView();
        // Waits until the pull view is visible; checking earlier could count an adapter that is
        // still empty.
        Ui.waitFor(() -> pull.getVisibility() == View.VISIBLE);
    }

    private int items() {
        // The grid's adapter wraps the item adapter, and counting the wrapped one leaves out
        // header and footer views, so five items give 5.
        return ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount();
    }

    private View item(int i) {
        // setSelection only asks for a scroll; idling the main looper lays the grid out so that
        // the child for position i exists.
        grid.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible position, so position 4 with position 2
        // first visible is child 2.
        return grid.getChildAt(i - grid.getFirstVisiblePosition());
    }

    private String title(int i) {
        return HomeActivityTest.text(item(i), R.id.title);
    }

    @Test
    public void showsTheCategorysItemsAndATapOpensTheItem() {
        start();
        assertEquals("零食", HomeActivityTest.text(activity.getWindow().getDecorView(), R.id.title));
        assertEquals(5, items());
        assertEquals("香辣牛肉干小包装", title(0));
        assertEquals("海苔脆片儿童零食", title(4));

        // Item index and position are the same here, because this grid has no header row: title(0)
        // is already the first item.
        grid.performItemClick(item(2), 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("16", intent.getStringExtra("id"));
    }

    @Test
    public void withTheServerDownTheListShowsNoItemsItsPullAndItsNextPageEndAndOnceUpAPullShowsThem() {
        // The first load runs under Ui.whileDown and leaves no items; the pull outside it later
        // loads all five.
        Ui.whileDown(this::start);
        assertEquals(0, items());
        Ui.whileDown(() -> {
            JiukuaiActivityTest.refresh(pull);
            JiukuaiActivityTest.scrollToEnd(pull);
            // The wait is inside whileDown, so the moredata view must show before the block ends.
            Ui.waitFor(() -> activity.findViewById(R.id.moredata).getVisibility() == View.VISIBLE);
        });
        JiukuaiActivityTest.refresh(pull);
        assertEquals(5, items());
    }

    @Test
    public void theEndAsksForTheNextPageWhichAddsNothingHereAndAPullReloadsTheFirst() {
        start();
        // Selecting the last position and idling puts the grid at its end; the idle scroll state
        // below plays the scroll coming to rest there, which asks for the next page.
        grid.setSelection(grid.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        final View loading = activity.findViewById(R.id.moreloads);
        pull.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Checked before the looper runs again, so the moreloads spinner is shown as soon as the
        // request starts.
        assertEquals(View.VISIBLE, loading.getVisibility());
        Ui.waitFor(() -> loading.getVisibility() == View.GONE);
        // Cid 31 has fewer items than a page, so the next page adds nothing and moredata shows
        // instead.
        assertEquals(5, items());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moredata).getVisibility());

        // Pulling down refreshes only from the top, so the grid is scrolled back and laid out
        // before the drag.
        grid.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        HomeActivityTest.pullDown(pull);
        assertTrue(pull.isRefreshing());
        Ui.waitFor(() -> !pull.isRefreshing());
        assertEquals(5, items());
        assertEquals("香辣牛肉干小包装", title(0));
    }
}
