/*
 * Tests the brand screens against the stub server: BrandCateListFragment's brand grid,
 * BrandCateItemActivity's item grid, and BrandItemViewActivity's item page, including how each
 * behaves while the server is down. The expected lists come from the server's own answers through
 * JiukuaiActivityTest's helpers, so the tests compare against the same data the screens load. Each
 * fragment is hosted in a bare FragmentActivity through host, which waits for the grid to appear.
 */
package com.valnomex.home;

import static com.valnomex.home.JiukuaiActivityTest.answer;
import static com.valnomex.home.JiukuaiActivityTest.data;
import static com.valnomex.home.JiukuaiActivityTest.refresh;
import static com.valnomex.home.JiukuaiActivityTest.scrollToEnd;
import static com.valnomex.home.JiukuaiActivityTest.shown;
import static com.valnomex.home.JiukuaiActivityTest.tapFooter;
import static com.valnomex.home.JiukuaiActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.valnomex.R;
import com.valnomex.Ui;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BrandCateListFragmentTest {

    @Test
    @Config(qualifiers = "w320dp-h240dp") // a short screen, so that the item page can scroll
    public void aBrandOfTheCidOpensItsItemsAndAnItemOpensItsPageWhoseTopBarTurnsOpaque() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PullToRefreshHeadGridView brands = host(activity, BrandCateListFragment.newInstance("20"));
        assertEquals(titles("m=brand&cid=20"), shown(brands));

        // Clicking grid position 2 must open brand 1 of the answer. The item screen must then show
        // that brand's title and desc and query by its activityId.
        JSONObject brand = data("m=brand&cid=20").getJSONObject(1);
        brands.getRefreshableView().performItemClick(null, 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrandCateItemActivity.class.getName(), intent.getComponent().getClassName());

        Activity items = Robolectric.buildActivity(BrandCateItemActivity.class, intent).setup().get();
        PullToRefreshHeadGridView grid = (PullToRefreshHeadGridView) items.findViewById(R.id.temaiggv);
        Ui.waitFor(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(brand.getString("title"), text(items, R.id.title));
        assertEquals(brand.getString("desc"), text(items, R.id.desc));
        // The item screen asks for the brand's items using its activityId as cid, not the list's
        // cid 20.
        String query = "m=brand&a=items&cid=" + brand.getString("activityId");
        assertEquals(titles(query), shown(grid));
        grid.getRefreshableView().performItemClick(null, 2, 2);
        intent = shadowOf(items).getNextStartedActivity();
        assertEquals(BrandItemViewActivity.class.getName(), intent.getComponent().getClassName());
        // In the item grid, position 2 must be item 0 of the answer, and its id is passed as the
        // "id" extra.
        String id = data(query).getJSONObject(0).getString("id");
        assertEquals(id, intent.getStringExtra("id"));

        Activity view = Robolectric.buildActivity(BrandItemViewActivity.class, intent).setup().get();
        Ui.waitFor(() -> view.findViewById(R.id.loadings).getVisibility() == View.GONE);
        JSONObject item = answer("m=brand&a=item&id=" + id).getJSONObject("data").getJSONObject("item");
        int width = view.getResources().getDisplayMetrics().widthPixels;
        assertEquals(item.getString("title"), text(view, R.id.item_title));
        assertEquals(item.getString("coupon_price"), text(view, R.id.coupon_price));
        assertEquals("¥" + item.getString("price"), text(view, R.id.price));
        assertEquals(item.getString("intro"), text(view, R.id.intro));
        view.findViewById(R.id.go).performClick();
        // A tap on the go button must start no activity.
        assertNull(shadowOf(view).getNextStartedActivity());

        View bar = view.findViewById(R.id.tops);
        // The top bar's opacity must follow the scroll. At a quarter of the screen width the alpha
        // is 127, half of 255 rounded down, and the title is still gone. Past half the width the
        // bar is fully opaque and the title shows.
        view.findViewById(R.id.scroll).scrollTo(0, width / 4);
        assertEquals(127, ((ColorDrawable) bar.getBackground()).getAlpha());
        assertEquals(View.GONE, view.findViewById(R.id.title).getVisibility());
        view.findViewById(R.id.scroll).scrollTo(0, width / 2 + 10);
        assertEquals(255, ((ColorDrawable) bar.getBackground()).getAlpha());
        assertEquals(View.VISIBLE, view.findViewById(R.id.title).getVisibility());
    }

    @Test
    public void withoutArgumentsItListsTheBrandsOfCid19AndATapOnItsFooterOpensNothing() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A fragment created without arguments must use cid 19, and a tap on the footer must leave
        // the list unchanged.
        PullToRefreshHeadGridView brands = host(activity, new BrandCateListFragment());
        assertEquals(titles("m=brand&cid=19"), shown(brands));
        tapFooter(brands);
        assertEquals(titles("m=brand&cid=19"), shown(brands));
    }

    @Test
    public void whileTheServerFailsTheBrandsShowNoneAPullAsksAgainAsDoesTheNextEndOfTheListAndAnItemDropsItsSpinner() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BrandCateListFragment fragment = new BrandCateListFragment();
        // The first load fails and shows no brands. A pull during the outage is followed by one
        // with the server up, which must bring the full list.
        Ui.whileDown(() -> host(activity, fragment));
        PullToRefreshHeadGridView brands = (PullToRefreshHeadGridView) fragment.getView().findViewById(R.id.temaiggv);
        assertEquals(Collections.emptyList(), shown(brands));
        Ui.whileDown(() -> refresh(brands));
        refresh(brands);
        assertEquals(titles("m=brand&cid=19"), shown(brands));

        View more = fragment.moreDataText;
        // Reaching the end of the list during the outage must still end with moreDataText visible.
        Ui.whileDown(() -> {
            scrollToEnd(brands);
            Ui.waitFor(() -> more.getVisibility() == View.VISIBLE);
        });
        // The next end of the list hides the text while it asks and shows it again when done. The
        // list must be unchanged afterwards.
        scrollToEnd(brands);
        assertEquals(View.GONE, more.getVisibility());
        Ui.waitFor(() -> more.getVisibility() == View.VISIBLE);
        assertEquals(titles("m=brand&cid=19"), shown(brands));

        Intent intent = new Intent(activity, BrandItemViewActivity.class).putExtra("id", "1");
        // With the server down, the item page must still hide its loadings spinner.
        Ui.whileDown(() -> {
            Activity view = Robolectric.buildActivity(BrandItemViewActivity.class, intent).setup().get();
            Ui.waitFor(() -> view.findViewById(R.id.loadings).getVisibility() == View.GONE);
        });
    }

    private static PullToRefreshHeadGridView host(FragmentActivity activity, Fragment fragment) {
        Ui.startServer();
        // commitNow creates the fragment's view synchronously, so getView can be used on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        PullToRefreshHeadGridView pull = (PullToRefreshHeadGridView) fragment.getView().findViewById(R.id.temaiggv);
        Ui.waitFor(() -> pull.getVisibility() == View.VISIBLE);
        return pull;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
