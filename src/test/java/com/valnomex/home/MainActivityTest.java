/*
 * Checks MainActivity's tab switching and its double-press back exit. The first test clicks each
 * radio button in turn and asserts that fragments holds the five tab classes in button order, with
 * only the clicked one visible and hosted in tab_content. The second presses back three times with
 * real time passing in between, and catches System.exit through a temporary SecurityManager.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.valnomex.R;
import com.valnomex.Ui;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachRadioButtonShowsItsTabInTheContentAndHidesTheOthers() {
        Ui.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioGroup group = (RadioGroup) activity.findViewById(R.id.home_radio_button_group);
        Class<?>[] tabs = {HomeActivity.class, CateFragment.class, JiukuaiActivity.class, QuanActivity.class, PersonalActivity.class};

        for (int i = 0; i < tabs.length; i++) {
            group.getChildAt(i).performClick();
            // idle runs the fragment work the click posted, so visibility is read after it has
            // been applied.
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < tabs.length; j++) {
                Fragment fragment = activity.fragments.get(j);
                assertEquals(tabs[j], fragment.getClass());
                if (j == i) {
                    assertTrue(fragment.isVisible());
                    // The visible fragment's view must sit directly inside tab_content.
                    assertEquals(R.id.tab_content, ((View) fragment.getView().getParent()).getId());
                } else {
                    assertFalse(fragment.isVisible());
                }
            }
        }
    }

    /** A press of the back key: down, then up. */
    private static void pressBack(MainActivity activity) {
        // dispatchKeyEvent returns true only when the key was handled, so both asserts show the
        // activity consumes back instead of passing it on.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void backOnceShowsTheHintAndAgainWithinTwoSecondsFinishesAndExits() throws InterruptedException {
        Ui.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressBack(activity);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The window has passed (the screen reads the wall clock, which the looper's clock does not move):
        // the next press only hints again.
        Thread.sleep(2001);
        pressBack(activity);
        // A count of 2 proves this press showed the hint again instead of exiting.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // Within the window: finish, then System.exit(0), which a security manager turns into an exception.
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only exit is affected; checkExit throws and puts
        // the status in the message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Only a down event is sent, and the exception thrown from System.exit comes out of
            // this call, so exit happens on key down.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored even when an assertion fails.
            System.setSecurityManager(before);
        }
        assertTrue(activity.isFinishing());
        // Still 2: the exiting press shows no new toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
