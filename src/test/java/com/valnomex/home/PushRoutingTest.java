/*
 * Checks which screen MainActivity starts first for a push stored on the application with setPush.
 * Each test stores a type and one of a url, an item id or a category id, builds a fresh
 * MainActivity and reads the intent it started. Type "1" must open the web page, "2" the item and
 * "3" the category list. No push, or any other type, must start nothing. Every test starts the
 * stub server first.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valnomex.Ui;
import com.valnomex.plug.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    /**
     * Builds a new MainActivity through create, start and resume, then returns the next intent it
     * started, or null when it started none.
     */
    private static Intent startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aUrlPushOpensItsPageOnceAtStart() {
        Ui.startServer();
        String url = "http://localhost:8866/page/push.html";
        ((MainApplication) RuntimeEnvironment.getApplication()).setPush("1", url, "", "");

        Intent opened = startMain();
        assertEquals(WebLoadsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra("url"));
        // A second launch must start nothing, so the first launch consumes the push and it is not
        // replayed.
        assertNull(startMain());
    }

    @Test
    public void itemAndCategoryPushesOpenTheirScreens() {
        Ui.startServer();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.setPush("2", "", "17", "");
        Intent item = startMain();
        assertEquals(ItemViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("17", item.getStringExtra("id"));

        app.setPush("3", "", "", "5");
        Intent cate = startMain();
        assertEquals(CateItemListActivity.class.getName(), cate.getComponent().getClassName());
        assertEquals("5", cate.getStringExtra("cid"));
    }

    @Test
    public void noPushOrAnotherTypeOpensNothing() {
        Ui.startServer();
        assertNull(startMain());
        ((MainApplication) RuntimeEnvironment.getApplication()).setPush("4", "http://localhost:8866/", "1", "1");
        assertNull(startMain());
    }
}
