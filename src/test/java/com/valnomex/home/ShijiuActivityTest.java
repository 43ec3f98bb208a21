package com.valnomex.home;

import static com.valnomex.home.JiukuaiActivityTest.pullDown;
import static com.valnomex.home.JiukuaiActivityTest.recoversOnceTheServerIsUp;
import static com.valnomex.home.JiukuaiActivityTest.scrollToEnd;
import static com.valnomex.home.JiukuaiActivityTest.shown;
import static com.valnomex.home.JiukuaiActivityTest.tapFooter;
import static com.valnomex.home.JiukuaiActivityTest.titles;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.valnomex.R;
import com.valnomex.Ui;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShijiuActivityTest {

    @Test
    public void showsTheNineteenNineListPagesOnAndRefreshes() throws Exception {
        Ui.startServer();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShijiuActivity fragment = new ShijiuActivity();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        PullToRefreshHeadGridView pull = (PullToRefreshHeadGridView) fragment.getView().findViewById(R.id.temaiggv);
        Ui.waitFor(() -> pull.getVisibility() == View.VISIBLE);
        List<String> page1 = titles("m=shijiu"), both = titles("m=shijiu", "m=shijiu&p=2");
        assertEquals(page1, shown(pull));
        tapFooter(pull);

        scrollToEnd(pull);
        Ui.waitFor(() -> shown(pull).size() > page1.size());
        assertEquals(both, shown(pull));
        pullDown(pull);
        Ui.waitFor(() -> !pull.isRefreshing());
        assertEquals(page1, shown(pull));
    }

    @Test
    public void withTheServerDownTheListShowsNoItemsAndAPullOrTheEndAsksAgainOnceItIsUp() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShijiuActivity fragment = new ShijiuActivity();
        Ui.whileDown(() -> {
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            Ui.waitFor(() -> fragment.getView().findViewById(R.id.temaiggv).getVisibility() == View.VISIBLE);
        });
        PullToRefreshHeadGridView pull = (PullToRefreshHeadGridView) fragment.getView().findViewById(R.id.temaiggv);
        recoversOnceTheServerIsUp(pull, titles("m=shijiu"), titles("m=shijiu", "m=shijiu&p=2"));
    }
}
