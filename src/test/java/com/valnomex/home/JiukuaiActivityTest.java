/*
 * Tests the third tab of MainActivity, a pull-to-refresh grid filled from the server's m=jiu
 * answers. It compares the titles the grid's adapter yields (shown) with titles fetched straight
 * from the same server over HTTP (answer, data, titles). pullDown, refresh, scrollToEnd and
 * tapFooter act like a finger: they dispatch MotionEvents or report the scroll state to the pull
 * view. Ui.waitFor then polls until the expected state is reached. Each test calls Ui.startServer
 * before it builds the activity or fetches expected titles.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.valnomex.R;
import com.valnomex.Ui;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JiukuaiActivityTest {

    @Test
    public void nineNineTabShowsItsItemsPagesOnRefreshesAndOpensATappedItem() throws Exception {
        Ui.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.home_radio_button_group)).getChildAt(2).performClick();
        // main.fragments holds the tabs in radio-button order, so index 2 is the tab whose button
        // was clicked above.
        View tab = main.fragments.get(2).getView();
        PullToRefreshHeadGridView pull = (PullToRefreshHeadGridView) tab.findViewById(R.id.temaiggv);
        Ui.waitFor(() -> pull.getVisibility() == View.VISIBLE);
        // Expected titles come from the server's own answers, page 1 alone and pages 1 and 2
        // joined in order, so no item data is written into the test.
        List<String> page1 = titles("m=jiu"), both = titles("m=jiu", "m=jiu&p=2");
        assertEquals(page1, shown(pull));
        // The footer tap is checked while only page 1 is loaded, when the footer still reads 加载更多.
        tapFooter(pull);

        scrollToEnd(pull);
        // Wait until rows were appended, then compare the order: page 1's rows first, then page
        // 2's.
        Ui.waitFor(() -> shown(pull).size() > page1.size());
        assertEquals(both, shown(pull));

        pullDown(pull);
        // Once the refresh ends, the adapter holds page 1 alone again, so the rows appended from
        // page 2 are gone.
        Ui.waitFor(() -> !pull.isRefreshing());
        assertEquals(page1, shown(pull));
        scrollToEnd(pull); // a refresh starts the paging over
        Ui.waitFor(() -> shown(pull).size() > page1.size());
        assertEquals(both, shown(pull));

        GridView grid = pull.getRefreshableView();
        // Grid positions count a header row of numColumns cells before the items, so numColumns +
        // 1 is the second item. With 2 columns, position 3 is item index 1, the id checked below.
        grid.performItemClick(null, grid.getNumColumns() + 1, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(data("m=jiu").getJSONObject(1).getString("id"), started.getStringExtra("id"));

        tab.findViewById(R.id.carts).performClick();
        // The previous call took the ItemViewActivity intent off the queue, so null here means the
        // carts click started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        tab.findViewById(R.id.sort).performClick();
        assertEquals(CateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheServerDownTheTabShowsNoItemsAndAPullOrTheEndAsksAgainOnceItIsUp() throws Exception {
        Ui.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab is first opened inside Ui.whileDown, so its initial load runs then; the recovery
        // checks run after the block.
        Ui.whileDown(() -> {
            ((RadioGroup) main.findViewById(R.id.home_radio_button_group)).getChildAt(2).performClick();
            Ui.waitFor(() -> main.fragments.get(2).getView().findViewById(R.id.temaiggv).getVisibility() == View.VISIBLE);
        });
        PullToRefreshHeadGridView pull = (PullToRefreshHeadGridView) main.fragments.get(2).getView().findViewById(R.id.temaiggv);
        recoversOnceTheServerIsUp(pull, titles("m=jiu"), titles("m=jiu", "m=jiu&p=2"));
    }

    /**
     * After a first load that failed, the grid shows no rows. While the server is down a pull ends, and
     * so does a next page, whose footer says 加载更多 again; once it is up a pull shows page 1, and the
     * end of the list adds page 2.
     */
    static void recoversOnceTheServerIsUp(PullToRefreshHeadGridView pull, List<String> page1, List<String> both) {
        // An empty list matches an adapter that yields no rows, so the failed first load left no
        // items.
        assertEquals(new ArrayList<String>(), shown(pull));
        // refresh waits for isRefreshing to turn false, so this shows that a failed pull still
        // ends its refreshing state.
        Ui.whileDown(() -> refresh(pull));
        refresh(pull);
        assertEquals(page1, shown(pull));
        Ui.whileDown(() -> {
            scrollToEnd(pull);
            // moredata becoming visible again shows the failed page request has put the footer
            // back.
            Ui.waitFor(() -> pull.findViewById(R.id.moredata).getVisibility() == View.VISIBLE);
        });
        // The same scroll to the end, now with the server answering, appends page 2 after page 1.
        scrollToEnd(pull);
        Ui.waitFor(() -> shown(pull).size() > page1.size());
        assertEquals(both, shown(pull));
    }

    /** The server's answer to the app's call with this query. */
    static JSONObject answer(String query) throws Exception {
        String web = RuntimeEnvironment.getApplication().getString(R.string.web);
        // The query is appended after index.php?g=api&, so data("m=jiu&p=2") asks for
        // index.php?g=api&m=jiu&p=2 under the app's own base URL R.string.web.
        try (InputStream in = new URL(web + "index.php?g=api&" + query).openStream()) {
            // The whole body is decoded as UTF-8 and parsed as one JSON object; a body that is not
            // JSON makes the constructor throw and fails the test.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static JSONArray data(String query) throws Exception {
        // getJSONArray throws when the answer has no "data" array, so a malformed answer fails
        // rather than counting as empty.
        return answer(query).getJSONArray("data");
    }

    /** The titles of the server's answers to these queries, one after the other. */
    static List<String> titles(String... queries) throws Exception {
        List<String> out = new ArrayList<>();
        for (String query : queries) {
            JSONArray items = data(query);
            for (int i = 0; i < items.length(); i++) {
                out.add(items.getJSONObject(i).getString("title"));
            }
        }
        return out;
    }

    /** The titles of the rows the grid's adapter gives, in order. */
    static List<String> shown(PullToRefreshHeadGridView pull) {
        // Positions here start at the first item, with no header cells, as the equality with
        // titles() requires.
        ListAdapter adapter = pull.getRefreshableView().getOriginalAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so rows
            // that are off screen are read as well.
            View row = adapter.getView(i, null, pull.getRefreshableView());
            // strip drops whitespace around the title text, so only the titles themselves are
            // compared.
            out.add(((TextView) row.findViewById(R.id.title)).getText().toString().strip());
        }
        return out;
    }

    /** Scrolls the grid to its top and drags it down past the header, as a finger would. */
    static void pullDown(PullToRefreshHeadGridView pull) {
        GridView grid = pull.getRefreshableView();
        grid.setSelection(0);
        // setSelection only requests the scroll; the wait lets layout run until row 0 is the first
        // visible one, so the drag starts from the top.
        Ui.waitFor(() -> grid.getFirstVisiblePosition() == 0);
        long t = SystemClock.uptimeMillis();
        // The drag starts at y 10, moves from 20 to 590 in 30-pixel steps and is released at 600,
        // 590 pixels in all, with one shared timestamp.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 30) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // Checked at release, not after the reload, so this shows the drag was long enough to
        // start a refresh.
        assertTrue(pull.isRefreshing());
    }

    /** Pulls the grid down and waits for its refresh to end. */
    static void refresh(PullToRefreshHeadGridView pull) {
        pullDown(pull);
        Ui.waitFor(() -> !pull.isRefreshing());
    }

    /** A finger's tap on the grid's 加载更多 footer, at the end of the list: it opens nothing. */
    static void tapFooter(PullToRefreshHeadGridView pull) {
        GridView grid = pull.getRefreshableView();
        // The footer fills the last grid row, and this is that row's first cell. For example, 12
        // positions and 2 columns give position 10.
        int position = grid.getCount() - grid.getNumColumns();
        grid.setSelection(position);
        Ui.waitFor(() -> grid.getLastVisiblePosition() == grid.getCount() - 1);
        // getChildAt takes an index among the visible children, so the adapter position is shifted
        // by the first visible position.
        View footer = grid.getChildAt(position - grid.getFirstVisiblePosition());
        assertEquals("加载更多", ((TextView) footer.findViewById(R.id.moredata)).getText().toString());
        long t = SystemClock.uptimeMillis();
        // The tap lands on the footer's centre, in the grid's coordinates, as a 50 ms press.
        float x = footer.getLeft() + footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // idleFor moves the main looper's clock on by a second, so click handling posted after the
        // up event runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf((Activity) pull.getContext()).getNextStartedActivity());
    }

    /** Scrolls the grid to its end and lets it come to rest, as a fling would. */
    static void scrollToEnd(PullToRefreshHeadGridView pull) {
        GridView grid = pull.getRefreshableView();
        // The last position is the footer's final cell, which brings the end of the list into
        // view.
        grid.setSelection(grid.getCount() - 1);
        Ui.waitFor(() -> grid.getLastVisiblePosition() == grid.getCount() - 1);
        // The idle state is passed to the pull view's listener directly, as the end of a fling
        // would pass it. The tests expect the next page to be requested by this call.
        pull.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
