/*
 * Tests SearchActivity's three panels against the stub server. suggestFragment holds hot words and
 * history while the box is empty, labelFragment holds suggested keywords while typing, and
 * itemFragment holds a paged result grid after a search. open builds the activity and waits for
 * the hot words. waitForResults waits until the grid settles at an exact count and checks that the
 * other panels are hidden. history empties the box to bring back the suggest panel and reads its
 * list.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.valnomex.R;
import com.valnomex.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Set by open, or by a test that builds its own activity; every helper below reads them.
     */
    private SearchActivity activity;
    private EditText edit;

    private void open() {
        Ui.startServer();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        edit = (EditText) activity.findViewById(R.id.search);
        // Waits until the flow layout holds more than one child, meaning the hot words have
        // arrived, before a test taps them.
        Ui.waitFor(() -> ((ViewGroup) activity.findViewById(R.id.flow)).getChildCount() > 1);
    }

    private TextView hotWord(String word) {
        ViewGroup flow = (ViewGroup) activity.findViewById(R.id.flow);
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (((TextView) flow.getChildAt(i)).getText().toString().equals(word)) {
                return (TextView) flow.getChildAt(i);
            }
        }
        throw new AssertionError("no hot word " + word);
    }

    /** The titles in a list or grid, headers and footers left out. */
    private static List<String> titles(AdapterView<?> view) {
        List<String> out = new ArrayList<>();
        Adapter adapter = view.getAdapter();
        // A null adapter yields an empty list. Null items are skipped. Map items give their
        // "title" entry, and anything else its toString.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item != null) {
                out.add(item instanceof Map ? (String) ((Map<?, ?>) item).get("title") : item.toString());
            }
        }
        return out;
    }

    private AbsListView results() {
        return ((PullToRefreshHeadGridView) activity.itemFragment.getView().findViewById(R.id.temaiggv)).getRefreshableView();
    }

    private List<String> waitForResults(int count) {
        // All four conditions must hold together, so a count read while the grid is still loading
        // cannot pass early.
        Ui.waitFor(() -> activity.itemFragment.isVisible() && results().getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.loadings).getVisibility() == View.GONE && titles(results()).size() == count);
        assertFalse(activity.suggestFragment.isVisible());
        assertFalse(activity.labelFragment.isVisible());
        return titles(results());
    }

    private List<String> history() {
        edit.setText("");
        // Running the main looper lets the text-change handling finish before the panel's
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.suggestFragment.isVisible());
        ListView list = (ListView) activity.suggestFragment.getView().findViewById(R.id.list);
        // A hidden list means there is no history, reported as an empty list.
        return list.getVisibility() == View.VISIBLE ? titles(list) : new ArrayList<String>();
    }

    @Test
    public void turnedItShowsOneSetOfPanelsThatStillSearchAndHotWordsForAClosedScreenCrashNothing() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class);
        // Destroys the activity inside Ui.whileHeld, then waits for hot words to reach the
        // fragment of the destroyed screen. Getting past the wait without a crash is the check.
        Ui.whileHeld(() -> controller.setup().pause().stop().destroy());
        SuggestFragment gone = controller.get().suggestFragment;
        Ui.waitFor(() -> gone.hotTagsLayout.getChildCount() > 1);

        activity = Robolectric.buildActivity(SearchActivity.class).setup().recreate().get();
        // After recreate, exactly three fragments must exist, so the panels are not added a second
        // time for the new instance.
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
        edit = (EditText) activity.findViewById(R.id.search);
        edit.setText("连衣裙");
        activity.findViewById(R.id.search_btn).performClick();
        waitForResults(2);
    }

    @Test
    public void aTapOnAHotWordSearchesItSavesItAndATapOnAResultOpensTheItem() {
        open();
        // The first hot word is drawn in the reds color and another in black.
        assertEquals(activity.getResources().getColor(R.color.reds), hotWord("连衣裙").getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.black), hotWord("T恤").getCurrentTextColor());

        hotWord("连衣裙").performClick();
        assertEquals("连衣裙", edit.getText().toString());
        assertEquals(Arrays.asList("韩版收腰碎花连衣裙夏季新款", "法式复古方领泡泡袖连衣裙"), waitForResults(2));

        results().performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("id"));
        // Opening the item leaves the history holding only the hot word just searched.
        assertEquals(Arrays.asList("连衣裙"), history());
    }

    @Test
    public void theHistoryKeepsSearchesNewestFirstWithoutDuplicatesATapSearchesOneAndClearEmptiesIt() {
        open();
        hotWord("口红").performClick();
        history();
        hotWord("T恤").performClick();
        history();
        hotWord("口红").performClick();
        // Searching 口红 again moves it to the front instead of adding a duplicate, so two entries
        // remain.
        assertEquals(Arrays.asList("口红", "T恤"), history());

        ListView list = (ListView) activity.suggestFragment.getView().findViewById(R.id.list);
        // Position 2 in this list yields T恤 here; searching it moves T恤 back to the front of the
        // history.
        list.performItemClick(null, 2, 2);
        assertEquals("T恤", edit.getText().toString());
        assertEquals(3, waitForResults(3).size());
        assertEquals(Arrays.asList("T恤", "口红"), history());

        // The clear view may appear later, so the test waits for it before tapping.
        Ui.waitFor(() -> activity.suggestFragment.getView().findViewById(R.id.clear) != null);
        activity.suggestFragment.getView().findViewById(R.id.clear).performClick();
        assertEquals(View.GONE, list.getVisibility());
        // A freshly opened activity must still show an empty history, so clearing is persisted,
        // not only hidden.
        open();
        assertEquals(new ArrayList<String>(), history());
    }

    @Test
    public void typingShowsSuggestedKeywordsAndATapSearchesOne() {
        open();
        edit.setText("衣");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.labelFragment.isVisible());
        ListView labels = (ListView) activity.labelFragment.getView().findViewById(R.id.list);
        // Suggestions load asynchronously after typing; the test waits for exactly three.
        Ui.waitFor(() -> titles(labels).size() == 3);
        assertEquals(Arrays.asList("连衣裙", "防晒衣", "素雅衣橱"), titles(labels));

        labels.performItemClick(null, 1, 1);
        assertEquals("防晒衣", edit.getText().toString());
        assertEquals(Arrays.asList("防晒衣女轻薄透气"), waitForResults(1));
    }

    @Test
    public void theSearchButtonAndTheKeyboardSearchKeyShowThePagedResultsButNotForAnEmptyKeyword() {
        open();
        activity.findViewById(R.id.search_btn).performClick();
        edit.setText("  ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Both the empty box and the whitespace-only box each show one toast and start no search,
        // giving two toasts in total.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.itemFragment.isVisible());

        edit.setText("男");
        activity.findViewById(R.id.search_btn).performClick();
        for (String title : waitForResults(5)) {
            // Every one of the five results must contain the keyword.
            assertTrue(title.contains("男"));
        }

        edit.setText("面");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<String> firstPage = waitForResults(6);

        // Scrolling to the end asks the next page, past the end here: the list stays as it was.
        PullToRefreshHeadGridView grid = (PullToRefreshHeadGridView) activity.itemFragment.getView().findViewById(R.id.temaiggv);
        // The scroll reports first row 0 with 7 of 7 visible, which counts as the end. The idle
        // state that follows asks for the next page and shows moreLoadsLayout.
        grid.onScroll(results(), 0, 7, 7);
        grid.onScrollStateChanged(results(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        View loadingMore = activity.itemFragment.grid.moreLoadsLayout;
        assertEquals(View.VISIBLE, loadingMore.getVisibility());
        Ui.waitFor(() -> loadingMore.getVisibility() == View.GONE);
        // There is no next page here, so after loading ends the six titles are unchanged.
        assertEquals(firstPage, titles(results()));
    }
}
