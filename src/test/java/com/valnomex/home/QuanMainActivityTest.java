/*
 * Hosts QuanMainActivity as a fragment inside a bare FragmentActivity and checks its tab strip and
 * pager. It expects seven titled tabs, each with a QuanActivity child page whose grid becomes
 * visible. A tab tap must select that tab's page. After the fragment is detached and attached
 * again, the tabs must be rebuilt, not doubled.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.Ui;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuanMainActivityTest {

    @Test
    public void showsSevenCouponPagesAndATabTapTurnsToItsPage() {
        Ui.startServer();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        QuanMainActivity fragment = new QuanMainActivity();
        // commitNow attaches the fragment at once, so getView on the next line is not null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        // The tab views are children of the first child of the R.id.tabs container, not of the
        // container itself.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) root.findViewById(R.id.tabs)).getChildAt(0);
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        String[] titles = {"热门", "iOS", "Android", "前端", "后端", "设计", "工具资源"};
        assertEquals(titles.length, tabs.getChildCount());
        // The child pages appear asynchronously, so the test waits for all seven before indexing
        // them against the titles.
        Ui.waitFor(() -> fragment.getChildFragmentManager().getFragments().size() == titles.length);
        List<Fragment> pages = fragment.getChildFragmentManager().getFragments();
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
            View list = pages.get(i).getView().findViewById(R.id.temaiggv);
            Ui.waitFor(() -> list.getVisibility() == View.VISIBLE);
            assertTrue(pages.get(i) instanceof QuanActivity);
        }

        tabs.getChildAt(4).performClick();
        Ui.waitFor(() -> pager.getCurrentItem() == 4);
        assertTrue(tabs.getChildAt(4).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());

        // Detaching and attaching rebuilds the view; a count still equal to seven shows the tabs
        // were not appended a second time.
        host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        ViewGroup again = (ViewGroup) ((ViewGroup) fragment.getView().findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(titles.length, again.getChildCount());
    }
}
