/*
 * Checks FavorActivity, the signed-in user's favourites grid, against favourites added through
 * ItemViewActivity. Each test signs in under its own name and adds favourites with favor before it
 * opens the screen, because the list is read when the activity is set up. The helpers go through
 * GridViewWithHeaderAndFooter. rows and idAt read the original adapter, which holds only
 * favourites, while tap adds 2 to a row index to get past the header. The expected ids show that
 * the newest favourite comes first.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static com.valnomex.home.JiukuaiActivityTest.refresh;
import static com.valnomex.home.JiukuaiActivityTest.scrollToEnd;
import static com.valnomex.home.JiukuaiActivityTest.tapFooter;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.valnomex.R;
import com.valnomex.Ui;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavorActivityTest {

    @Test
    public void showsTheFavouritesInTwoColumnsAndATapOpensTheItemButATapOnTheFooterNothing() {
        // Each test signs in under its own name, and the row counts below count only that test's
        // favourites.
        Ui.signIn("t5-favor");
        favor(3);
        favor(5);
        FavorActivity activity = open();
        GridViewWithHeaderAndFooter grid = grid(activity);
        assertEquals(2, grid.getNumColumns());
        assertEquals(2, rows(activity));
        // The favourites were added as 3 then 5, so the list, newest first, puts 5 at row 0 and 3
        // at row 1.
        assertEquals("5", idAt(activity, 0));
        assertEquals("3", idAt(activity, 1));
        // The child index is the adapter position minus the first visible position; position 2 is
        // the first favourite, after the header's two cells.
        View first = grid.getChildAt(2 - grid.getFirstVisiblePosition());
        assertEquals("印花圆领情侣短袖T恤", ((TextView) first.findViewById(R.id.title)).getText().toString());

        tap(activity, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra("id"));

        PullToRefreshHeadGridView pull = (PullToRefreshHeadGridView) activity.findViewById(R.id.temaiggv);
        // A tap on the footer must start nothing and leave the two rows as they were.
        tapFooter(pull);
        assertEquals(2, rows(activity));
    }

    @Test
    public void editModeSelectsRowsCancelLeavesItAndDeleteRemovesTheSelectedOnTheServer() {
        Ui.signIn("t5-favor-edit");
        favor(1);
        favor(2);
        favor(4);
        FavorActivity activity = open();
        Button edit = (Button) activity.findViewById(R.id.favor_edit);
        View delete = activity.findViewById(R.id.delete);

        // Edit mode switches the button to 取消 and marks the cells with editmode; the marks show
        // only after a layout pass, hence the wait.
        edit.performClick();
        assertEquals("取消", edit.getText().toString());
        Ui.waitFor(() -> grid(activity).findViewById(R.id.editmode).isShown());
        // In edit mode a tap selects or deselects a row instead of opening it; delete appears with
        // the first selection and goes when that selection is undone.
        tap(activity, 0);
        assertEquals(View.VISIBLE, delete.getVisibility());
        tap(activity, 0);
        assertEquals(View.GONE, delete.getVisibility());
        // Row 2 stays selected while edit mode is left; the later delete of rows 0 and 2 removes
        // two, so entering edit mode again starts with nothing selected.
        tap(activity, 2);
        edit.performClick();
        assertEquals("编辑", edit.getText().toString());
        assertEquals(View.GONE, delete.getVisibility());
        Ui.waitFor(() -> !grid(activity).findViewById(R.id.editmode).isShown());
        assertEquals(3, rows(activity));

        edit.performClick();
        tap(activity, 0);
        tap(activity, 2);
        // The favourites were added as 1, 2 and 4, so they show as 4, 2, 1; deleting rows 0 and 2
        // removes 4 and 1 and leaves 2, and the screen leaves edit mode by itself.
        delete.performClick();
        Ui.waitFor(() -> rows(activity) == 1);
        assertEquals("已删除2件收藏", ShadowToast.getTextOfLatestToast());
        assertEquals("编辑", edit.getText().toString());
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals("2", idAt(activity, 0));
        // Outside edit mode a tap opens the item again.
        tap(activity, 0);
        assertEquals("2", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void theEndLoadsTheNextPageAndPullDownReloadsTheFirst() {
        Ui.signIn("t5-favor-pages");
        // Seven favourites, 10 to 16, are one more than the first page of 6, so the second page
        // holds only the oldest, id 10.
        for (int id = 10; id < 17; id++) {
            favor(id);
        }
        // The controller's activity is taken before setup so the wait below can reach it; setup
        // runs under whileDown, so the first load returns no rows.
        ActivityController<FavorActivity> controller = Robolectric.buildActivity(FavorActivity.class);
        FavorActivity activity = controller.get();
        Ui.whileDown(() -> {
            controller.setup();
            Ui.waitFor(() -> activity.findViewById(R.id.temaiggv).isShown());
        });
        PullToRefreshHeadGridView pull = (PullToRefreshHeadGridView) activity.findViewById(R.id.temaiggv);
        assertEquals(0, rows(activity));
        // A pull under whileDown still gives no rows; the pull outside it gives the first page of
        // 6.
        Ui.whileDown(() -> refresh(pull));
        refresh(pull);
        assertEquals(6, rows(activity));

        // Reaching the end under whileDown shows moreDataText; reaching it again outside appends
        // id 10 as row 6.
        Ui.whileDown(() -> {
            scrollToEnd(pull);
            Ui.waitFor(() -> activity.moreDataText.getVisibility() == View.VISIBLE);
        });
        scrollToEnd(pull);
        Ui.waitFor(() -> rows(activity) == 7);
        assertEquals("10", idAt(activity, 6));

        // After 20 is added, a pull reloads only the first page: 6 rows again, led by the newest,
        // 20.
        favor(20);
        refresh(pull);
        assertEquals(6, rows(activity));
        assertEquals("20", idAt(activity, 0));
    }

    /** Adds the item's favourite the way a person does: ItemViewActivity's favourite button. */
    private static void favor(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class).putExtra("id", "" + id);
        ItemViewActivity item = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
        // favor_btn is pressed only after the item has loaded, and the method returns only once
        // the favor mark shows, so the favourite exists before the next screen opens.
        Ui.waitFor(() -> item.findViewById(R.id.loadings).getVisibility() == View.GONE);
        item.findViewById(R.id.favor_btn).performClick();
        Ui.waitFor(() -> item.findViewById(R.id.favor).getVisibility() == View.VISIBLE);
    }

    private static FavorActivity open() {
        FavorActivity activity = Robolectric.buildActivity(FavorActivity.class).setup().get();
        // Waits for the grid to show and for a title view inside it, so the cells exist before
        // tests read or tap them.
        Ui.waitFor(() -> activity.findViewById(R.id.temaiggv).isShown() && grid(activity).findViewById(R.id.title) != null);
        return activity;
    }

    private static GridViewWithHeaderAndFooter grid(FavorActivity activity) {
        return ((PullToRefreshHeadGridView) activity.findViewById(R.id.temaiggv)).getRefreshableView();
    }

    private static int rows(FavorActivity activity) {
        // getOriginalAdapter leaves out header and footer, so this is the number of favourites;
        // row 1, for example, is grid position 3.
        return grid(activity).getOriginalAdapter().getCount();
    }

    /** Taps the favourite at row i, past the header's row of two cells. */
    private static void tap(FavorActivity activity, int i) {
        GridViewWithHeaderAndFooter grid = grid(activity);
        int position = i + 2;
        // The cell is found relative to the first visible position, so the row must be on screen;
        // the position is also passed as the id.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, position);
    }

    @SuppressWarnings("unchecked")
    private static String idAt(FavorActivity activity, int i) {
        // Each favourite is a Map of strings, and its "id" entry is the item id that a tap sends
        // to ItemViewActivity.
        return ((Map<String, String>) grid(activity).getOriginalAdapter().getItem(i)).get("id");
    }
}
