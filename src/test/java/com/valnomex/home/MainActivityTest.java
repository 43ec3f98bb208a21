package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;

import com.valnomex.R;
import com.valnomex.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < tabs.length; j++) {
                Fragment fragment = activity.fragments.get(j);
                assertEquals(tabs[j], fragment.getClass());
                if (j == i) {
                    assertTrue(fragment.isVisible());
                    assertEquals(R.id.tab_content, ((View) fragment.getView().getParent()).getId());
                } else {
                    assertFalse(fragment.isVisible());
                }
            }
        }
    }
}
