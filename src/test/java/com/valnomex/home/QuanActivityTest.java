/*
 * Drives the coupon tab of MainActivity against the stub server, using the list helpers from
 * JiukuaiActivityTest. The tab is the fourth radio button, shown by the fourth fragment. The tests
 * check recovery after the server was down, the values each grid row derives from the server's
 * JSON, that a sort chosen in the header popup survives paging and pull-to-refresh, and that the
 * top bar hides and returns with scrolling. Each test must call openCouponsTab first, because it
 * sets the shared tab and pull fields.
 */
package com.valnomex.home;

import static com.valnomex.home.JiukuaiActivityTest.data;
import static com.valnomex.home.JiukuaiActivityTest.pullDown;
import static com.valnomex.home.JiukuaiActivityTest.recoversOnceTheServerIsUp;
import static com.valnomex.home.JiukuaiActivityTest.scrollToEnd;
import static com.valnomex.home.JiukuaiActivityTest.shown;
import static com.valnomex.home.JiukuaiActivityTest.tapFooter;
import static com.valnomex.home.JiukuaiActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.valnomex.R;
import com.valnomex.Ui;
import com.valnomex.font.FontelloModule.FontelloIcons;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuanActivityTest {

    /**
     * Set by openCouponsTab: the tab's root view, and below it the pull-to-refresh grid inside it.
     */
    private View tab;
    private PullToRefreshHeadGridView pull;

    private void openCouponsTab() {
        Ui.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.home_radio_button_group)).getChildAt(3).performClick();
        // Index 3 matches the radio child clicked above, so the fragments list and the buttons
        // share one order.
        tab = main.fragments.get(3).getView();
        pull = (PullToRefreshHeadGridView) tab.findViewById(R.id.temaiggv);
        // Waits for the grid to become visible before any test reads it.
        Ui.waitFor(() -> pull.getVisibility() == View.VISIBLE);
    }

    @Test
    public void withTheServerDownTheCouponsShowNoneAndAPullOrTheEndAsksAgainOnceItIsUp() throws Exception {
        // Opens the tab with the server down. The expected lists are the first page, then the
        // first and second pages, of the default sort.
        Ui.whileDown(this::openCouponsTab);
        recoversOnceTheServerIsUp(pull, titles("m=quan&sort=default"), titles("m=quan&sort=default", "m=quan&sort=default&p=2"));
    }

    @Test
    public void rowsShowTheCouponBarPercentAndShopIconAndAChosenSortStaysThroughPagingAndRefresh() throws Exception {
        openCouponsTab();
        JSONArray items = data("m=quan&sort=default");
        assertEquals(titles("m=quan&sort=default"), shown(pull));
        GridView grid = pull.getRefreshableView();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Uses position i + 1 because position 0 holds the grid's header, the sort bar, so
            // data item i sits one place later.
            View row = grid.getAdapter().getView(i + 1, null, grid);
            // The expected bar text is received divided by surplus, turned into a percent and
            // rounded up. For example, 30 of 40 gives "75%", and 1 of 3 gives 33.33, shown as
            // "34%".
            float rate = Float.parseFloat(item.getString("Quan_receive")) / Float.parseFloat(item.getString("Quan_surplus"));
            assertEquals((int) Math.ceil(rate * 100) + "%", text(row, R.id.bar_bar));
            assertEquals("领券立减" + item.getString("percent") + "%", text(row, R.id.percent));
            // A shop type of "B" expects the fe_spin2 glyph; any other value expects fe_spin1.
            FontelloIcons icon = item.getString("shop_type").equals("B") ? FontelloIcons.fe_spin2 : FontelloIcons.fe_spin1;
            assertEquals(String.valueOf(icon.character()), text(row, R.id.types));
        }

        ((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick(); // the sort bar, the grid's header
        ViewGroup sorts = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The second popup entry selects the price sort; the wait below lasts until the loading
        // dialog closes.
        sorts.getChildAt(1).performClick();
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        List<String> page1 = titles("m=quan&sort=price"), both = titles("m=quan&sort=price", "m=quan&sort=price&p=2");
        // Makes sure the price page really differs from the default page, so the next check cannot
        // pass by accident.
        assertNotEquals(titles("m=quan&sort=default"), page1);
        assertEquals(page1, shown(pull));

        scrollToEnd(pull);
        Ui.waitFor(() -> shown(pull).size() > page1.size());
        assertEquals(both, shown(pull));
        // The pull-down after tapping the footer must reload page 1 of the price sort, not of the
        // default sort, and drop page 2.
        tapFooter(pull);
        pullDown(pull);
        Ui.waitFor(() -> !pull.isRefreshing());
        assertEquals(page1, shown(pull));
    }

    @Test
    public void topBarHidesWhenTheListScrollsDownAndComesBackWhenItScrollsUp() {
        openCouponsTab();
        GridView grid = pull.getRefreshableView();
        View bar = tab.findViewById(R.id.toptop);
        // Moving the first visible row from 0 to 4 is a scroll down, so the bar is GONE. Back to 1
        // is a scroll up, so it is VISIBLE, and 4 again hides it. The check below expects GONE on
        // even steps.
        int[] firsts = {4, 1, 4}; // down, up, down again
        for (int i = 0; i < firsts.length; i++) {
            int first = firsts[i];
            grid.setSelection(first);
            Ui.waitFor(() -> grid.getFirstVisiblePosition() == first);
            assertEquals(i % 2 == 0 ? View.GONE : View.VISIBLE, bar.getVisibility());
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
