/*
 * Checks with Robolectric that JP_Sign is declared in the manifest and that, once created, its
 * content view's first child is a TextView reading "签到".
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JP_SignTest {

    @Test
    public void isRegisteredAndShowsItsLayout() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JP_Sign.class);
        // resolveActivityInfo returns null when the package manager finds no declared activity for
        // the intent, so this assert fails before the activity is built.
        assertNotNull(intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0));

        JP_Sign activity = Robolectric.buildActivity(JP_Sign.class, intent).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the root of the layout the activity set as
        // its content view.
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        assertEquals("签到", ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
