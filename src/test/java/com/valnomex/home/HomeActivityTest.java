/*
 * Drives the home tab of MainActivity, fragment 0, under Robolectric: the banner carousel,
 * category icons and blocks, the two-column item grid with paging and pull-to-refresh, the home
 * cache, the update dialog, and answers that arrive after the app has closed. start builds the
 * activity through create and start and, if asked, runs it on to visible and waits for the grid.
 * With visible false the looper has not yet run, so only what create and start produced can be
 * read. item adds 2 to every index because the banner header takes the first row. text and
 * pullDown are shared with the other home tests.
 */
package com.valnomex.home;

import static com.valnomex.home.JiukuaiActivityTest.refresh;
import static com.valnomex.home.JiukuaiActivityTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.valnomex.R;
import com.valnomex.Ui;
import com.valnomex.services.UpdateService;
import com.valnomex.util.HomeCache;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The base of every page and file URL the screens are expected to open.
     */
    private static final String WEB = "http://localhost:8866/";
    private static final String FIRST = "韩版收腰碎花连衣裙夏季新款";

    private MainActivity activity;
    private View home;
    private PullToRefreshHeadGridView pull;
    private GridView grid;

    /** Starts the app on its home tab (looper not yet run when visible is false). */
    private ActivityController<MainActivity> start(boolean visible) {
        Ui.startServer();
        // Only create and start run here; the rest of the lifecycle waits for visible, so the
        // cache test can look before anything loads.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        activity = controller.get();
        // The home tab's view belongs to fragment 0 and exists once create has run; every home
        // lookup goes through it.
        home = activity.fragments.get(0).getView();
        pull = (PullToRefreshHeadGridView) home.findViewById(R.id.temaiggv);
        grid = pull.getRefreshableView();
        if (visible) {
            // postCreate(null) passes no saved state.
            controller.postCreate(null).resume().visible();
            Ui.waitFor(() -> pull.getVisibility() == View.VISIBLE);
        }
        return controller;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Intent opened(Class<?> screen) {
        // Takes the next started intent off the shadow's queue, so each call uses one up, and the
        // assertion fails if another screen opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private int items() {
        return ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The view of item i, scrolled into sight (the banner header takes the first row of two cells). */
    private View item(int i) {
        // Item 3, for example, is position 5: it is selected, laid out by idling, and read as
        // child 5 minus the first visible position.
        grid.setSelection(2 + i);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getChildAt(2 + i - grid.getFirstVisiblePosition());
    }

    private int dot(ViewGroup dots, int i) {
        // Reads which drawable resource the dot was built from, which tells dot_focused from
        // dot_normal.
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bannersTurnEveryThreeSecondsMarkingTheirDotAndATapOpensTheBannersPage() {
        start(true);
        ViewPager gallery = (ViewPager) home.findViewById(R.id.adgallery);
        ViewGroup dots = (ViewGroup) home.findViewById(R.id.ovl_oo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out: the turning starts anew
        assertEquals(3, dots.getChildCount());
        assertEquals(R.drawable.dot_focused, dot(dots, 0));

        // Counted from the restart above, 3000 ms is exactly one turn, from page 0 to page 1, and
        // the focused dot moves with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, gallery.getCurrentItem());
        assertEquals(R.drawable.dot_normal, dot(dots, 0));
        assertEquals(R.drawable.dot_focused, dot(dots, 1));
        assertEquals(R.drawable.dot_normal, dot(dots, 2));
        gallery.getChildAt(1).performClick();
        assertEquals(WEB + "page/banner2.html", opened(WebLoadsActivity.class).getStringExtra("url"));
    }

    @Test
    public void iconsLayoutBlockAndButtonsOpenTheirScreensAndTheCartNothing() {
        start(true);
        GridView icons = (GridView) home.findViewById(R.id.index_head_category_girdView);
        // Eight icons: the last, 更多, opens CateActivity, and the others open a category list with
        // a cid and title, index 2 giving 31 and 零食.
        assertEquals(8, icons.getChildCount());
        icons.performItemClick(icons.getChildAt(2), 2, 2);
        Intent intent = opened(CateItemListActivity.class);
        assertEquals("31", intent.getStringExtra("cid"));
        assertEquals("零食", intent.getStringExtra("title"));
        assertEquals("更多", text(icons.getChildAt(7), R.id.index_category_item_txtName));
        icons.performItemClick(icons.getChildAt(7), 7, 7);
        opened(CateActivity.class);

        // The block is reached by its place in the layout, so reordering the block rows or their
        // children changes which block this clicks.
        ViewGroup rows = (ViewGroup) ((ViewGroup) home.findViewById(R.id.homes)).getChildAt(0);
        ((ViewGroup) rows.getChildAt(1)).getChildAt(2).performClick();
        assertEquals(WEB + "page/sale_men.html", opened(WebLoadsActivity.class).getStringExtra("url"));

        home.findViewById(R.id.sort).performClick();
        opened(CateActivity.class);
        home.findViewById(R.id.carts).performClick();
        // The carts button starts no activity, so the shadow's queue is empty and gives null.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void itemsShowInTwoColumnsWithTheirBadgesAndATapOpensTheItem() {
        start(true);
        assertEquals(2, grid.getNumColumns());
        // The first page holds 6 items.
        assertEquals(6, items());
        View first = item(0);
        assertEquals(FIRST, text(first, R.id.title));
        // Badges differ by item: item 0 shows news and a coupon of 30, item 1 has no news badge,
        // and item 5 has no coupon.
        assertEquals(View.VISIBLE, first.findViewById(R.id.news).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.quan).getVisibility());
        assertEquals("30", text(first, R.id.quan_price));
        assertEquals(View.GONE, item(1).findViewById(R.id.news).getVisibility());
        assertEquals(View.GONE, item(5).findViewById(R.id.quan).getVisibility());

        // Item 4 sits at position 6 (4 + 2); performItemClick takes the position, and the item
        // opens id 5.
        grid.performItemClick(item(4), 6, 6);
        assertEquals("5", opened(ItemViewActivity.class).getStringExtra("id"));

        // A finger on the 加载更多 footer opens nothing.
        JiukuaiActivityTest.tapFooter(pull);
    }

    @Test
    public void homeDataIsKeptAndShownFromTheCacheAtTheNextStartThenRefreshed() {
        start(true);
        HomeCache cache = HomeCache.get(activity);
        // The visible start stored the loaded home under home_data.
        String kept = cache.getAsString("home_data");
        assertTrue(kept.contains(FIRST));

        // With the title changed in the cache and the app started again but not yet visible, the
        // grid already shows the cached title before the looper runs, so the cache is read during
        // create or start.
        cache.put("home_data", kept.replace(FIRST, "昨天的标题"));
        ActivityController<MainActivity> next = start(false);
        assertEquals(View.VISIBLE, pull.getVisibility());
        View cached = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getView(0, null, grid);
        assertEquals("昨天的标题", text(cached, R.id.title));

        // Once visible, the network load replaces the cached title and writes back its answer,
        // which equals the one first kept.
        next.postCreate(null).resume().visible();
        Ui.waitFor(() -> FIRST.equals(text(item(0), R.id.title)));
        assertEquals(kept, cache.getAsString("home_data"));
    }

    @Test
    public void reachingTheEndLoadsTheNextPageAndPullingDownReloadsTheFirst() {
        start(true);
        // Selecting the last position and reporting the scroll at rest asks for page two, which
        // adds 6 for 12; item 9 is on that page.
        grid.setSelection(grid.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        pull.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Ui.waitFor(() -> items() == 12);
        assertEquals("纯棉格子衬衫男休闲", text(item(9), R.id.title));

        // The grid goes back to the top before the pull, and the reload drops the list back to the
        // first page's 6.
        grid.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        pullDown(pull);
        Ui.waitFor(() -> items() == 6 && !pull.isRefreshing());
        assertEquals(FIRST, text(item(0), R.id.title));
    }

    @Test
    public void withTheServerDownTheHomeShowsNoItemsAndAPullOrTheEndAsksAgainOnceItIsUp() {
        // Under whileDown the first load gives no items and a pull still gives none; the pull
        // outside loads the first page.
        Ui.whileDown(() -> start(true));
        assertEquals(0, items());
        Ui.whileDown(() -> refresh(pull));
        refresh(pull);
        assertEquals(FIRST, text(item(0), R.id.title));
        // The next page behaves the same way: at the end under whileDown the moredata view shows,
        // and reaching the end again outside loads page two.
        Ui.whileDown(() -> {
            scrollToEnd(pull);
            Ui.waitFor(() -> pull.findViewById(R.id.moredata).getVisibility() == View.VISIBLE);
        });
        scrollToEnd(pull);
        Ui.waitFor(() -> items() == 12);
        assertEquals("纯棉格子衬衫男休闲", text(item(9), R.id.title));
    }

    @Test
    public void aNewerVersionOnTheServerShowsTheUpdateDialogWhoseOkStartsTheDownload() {
        // Setting the server's version to 2 makes the update dialog show; the property is cleared
        // in finally so later tests see no update.
        StubServer.setUpdateVersion(2);
        try {
            start(true);
            // The dialog follows the update check's answer, so the test waits for it instead of
            // reading it right after start.
            Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("检测到新版本1.1", text(dialog.getWindow().getDecorView(), R.id.versionname));
            assertTrue(text(dialog.getWindow().getDecorView(), R.id.alert_text).startsWith("修复了已知问题\n优化了首页加载速度"));

            dialog.findViewById(R.id.d_ok).performClick();
            assertFalse(dialog.isShowing());
            assertEquals("后台下载更新,请稍后", ShadowToast.getTextOfLatestToast());
            // The started service is read from the application's shadow, not the activity's.
            Intent service = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
            assertEquals(WEB + "apk/app-2.apk", service.getStringExtra("url"));
        } finally {
            System.clearProperty(StubServer.VERSION_PROPERTY);
        }
    }

    @Test
    public void answersThatArriveOnceTheAppHasClosedAreDropped() {
        start(true);
        StubServer.setUpdateVersion(2);
        try {
            // The second app runs all the way to destroy inside whileHeld, so its cached refresh
            // and its update check are answered only after destroy; no dialog after settle shows
            // those answers were dropped.
            Ui.whileHeld(() -> start(false).postCreate(null).resume().pause().stop().destroy());
            settle(); // the cached home's refresh and the update check
            // With the cache gone, the next start takes the first-load path, so late answers are
            // checked on both paths.
            HomeCache.get(activity).remove("home_data");
            Ui.whileHeld(() -> start(false).postCreate(null).resume().pause().stop().destroy());
            settle(); // the first load and the update check
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            System.clearProperty(StubServer.VERSION_PROPERTY);
        }
    }

    /** Runs the main looper for a second and a half, as the held answers come. */
    private static void settle() {
        // Uses wall-clock time, not the looper's clock, so the second and a half passes in real
        // time while waitFor polls.
        long end = System.currentTimeMillis() + 1500;
        Ui.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A finger pulls the view down from its top and lets go. */
    static void pullDown(View view) {
        // All events share one timestamp; the finger goes down at y 20 and moves in 20-pixel steps
        // to 420, a 400-pixel drag that the tests show starts a refresh, then lifts there.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 420; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 420, 0));
    }
}
