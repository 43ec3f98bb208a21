/*
 * Tests the category screens against the stub server's fixed categories: the Cate tab inside
 * MainActivity, CateActivity, and how both cope with answers that arrive late or fail. categories
 * waits for the five category rows and checks which one is marked red. subCategories reads the
 * names in the grid. assertOpens checks the screen, title and cid of the next started activity.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The categories: the Cate tab (CateFragment with RightCateActivity), and CateActivity. */
@RunWith(RobolectricTestRunner.class)
public class CateFragmentTest {

    private static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must contain a TextView with the given id. The texts are read as shown, in
            // row order.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Waits for the five categories and checks that only the row at marked is marked. */
    private static AbsListView categories(View screen, int marked) {
        final AbsListView list = (AbsListView) screen.findViewById(R.id.listview);
        Ui.waitFor(() -> list.getChildCount() == 5);
        int red = screen.getResources().getColor(R.color.reds);
        for (int i = 0; i < 5; i++) {
            // Compares each row's current text color with the reds color, so the marked row and no
            // other must be red.
            assertEquals(i == marked, ((TextView) list.getChildAt(i).findViewById(R.id.cate_name)).getCurrentTextColor() == red);
        }
        return list;
    }

    private static List<String> subCategories(View screen) {
        return texts((ViewGroup) screen.findViewById(R.id.cate_grid), R.id.name);
    }

    private static void tap(View screen, int listId, int position) {
        AbsListView list = (AbsListView) screen.findViewById(listId);
        list.performItemClick(list.getChildAt(position), position, position);
        // Idling the main looper runs whatever the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpens(Activity activity, Class<?> screen, String title, String cid) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(cid, intent.getStringExtra("cid"));
    }

    @Test
    public void cateTabShowsTheFirstCategorysSubCategoriesAndATapOnAnotherMarksItAndShowsItsOwn() {
        Ui.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioGroup) activity.findViewById(R.id.home_radio_button_group)).getChildAt(1).performClick();
        View tab = activity.fragments.get(1).getView();
        // The first category is marked when the tab opens, and its three sub-categories are shown
        // without any tap.
        assertEquals(Arrays.asList("女装", "男装", "美食", "家居", "美妆"), texts(categories(tab, 0), R.id.cate_name));
        assertEquals(Arrays.asList("连衣裙", "T恤", "外套"), subCategories(tab));

        tap(tab, R.id.listview, 1);
        categories(tab, 1);
        assertEquals(Arrays.asList("衬衫", "休闲裤"), subCategories(tab));
        tap(tab, R.id.cate_grid, 0);
        // A sub-category opens CateItemListActivity with a title made of the category, a dash and
        // the sub-category, plus that sub-category's cid.
        assertOpens(activity, CateItemListActivity.class, "男装 — 衬衫", "21");

        tab.findViewById(R.id.search_btn).performClick();
        // Search opens SearchActivity with neither a title nor a cid extra.
        assertOpens(activity, SearchActivity.class, null, null);
    }

    @Test
    public void cateActivityShowsTheCategoriesOpensASubCategoryAndSearchAndBackFinishes() {
        Ui.startServer();
        CateActivity activity = Robolectric.buildActivity(CateActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        categories(screen, 0);
        assertEquals(Arrays.asList("连衣裙", "T恤", "外套"), subCategories(screen));

        tap(screen, R.id.listview, 4);
        categories(screen, 4);
        assertEquals(Arrays.asList("面膜", "口红"), subCategories(screen));
        tap(screen, R.id.cate_grid, 1);
        assertOpens(activity, CateItemListActivity.class, "美妆 — 口红", "52");

        activity.findViewById(R.id.search_btn).performClick();
        assertOpens(activity, SearchActivity.class, null, null);
        activity.findViewById(R.id.back).performClick();
        // The back button must finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void categoriesThatArriveOnceTheScreenHasStoppedShowWhenItIsBackOnesForAGoneTabCrashNothingAndNoneDropTheSpinner() {
        ActivityController<CateActivity> controller = Robolectric.buildActivity(CateActivity.class);
        // Everything from start-up through stop happens while the server holds its answers back.
        // The categories therefore arrive only after the screen has stopped and saved its state.
        // The spinner must still go away, and after restart and resume the categories must show
        // with the first one marked.
        Ui.whileHeld(() -> controller.setup().pause().saveInstanceState(new Bundle()).stop());
        View screen = controller.get().getWindow().getDecorView();
        Ui.waitFor(() -> screen.findViewById(R.id.loadings).getVisibility() == View.GONE);
        controller.restart().resume();
        categories(screen, 0);
        assertEquals(Arrays.asList("连衣裙", "T恤", "外套"), subCategories(screen));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CateFragment tab = new CateFragment();
        // The tab is added and removed before its answer is released, so the answer reaches a
        // fragment with no view. The test only requires that nothing crashes and that its
        // loadingLayout ends up gone.
        Ui.whileHeld(() -> {
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
            host.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        });
        Ui.waitFor(() -> tab.loadingLayout.getVisibility() == View.GONE);

        CateFragment failedTab = new CateFragment();
        // A failed request must also hide the spinner, both on the activity and on a hosted tab.
        Ui.whileDown(() -> {
            CateActivity failed = Robolectric.buildActivity(CateActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, failedTab).commitNow();
            Ui.waitFor(() -> failed.findViewById(R.id.loadings).getVisibility() == View.GONE
                    && failedTab.loadingLayout.getVisibility() == View.GONE);
        });
    }
}
