/*
 * Launches MainActivity under Robolectric, with native graphics on a 360x900dp screen, and clicks
 * through every tab of its radio group. For each tab it waits until no visible CircleProgressView
 * remains in the tab's fragment, then gives the server threads half a second more. It then prints
 * the tab's visible texts on one line and saves a PNG of the whole window under target. Tab i is
 * matched to activity.fragments.get(i), so the fragments must be in the same order as the buttons.
 */
package com.valnomex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valnomex.home.MainActivity;
import com.valnomex.plug.CircleProgressView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B test -Dtest=Start): starts the stub server, launches MainActivity
 * under Robolectric, and shows each of the five tabs: the texts it shows, and a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class Start {

    @Test
    public void showEachTab() throws Exception {
        Ui.startServer();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.home_radio_button_group);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            RadioButton tab = (RadioButton) tabs.getChildAt(i);
            tab.performClick();
            final View content = activity.fragments.get(i).getView();
            Ui.waitFor(() -> !loading(content));
            // The sleep lets late answers arrive on the server threads. The single waitFor pass
            // after it runs the looper once, so those answers are handled and drawn before the
            // capture.
            Thread.sleep(500);
            Ui.waitFor(() -> true);
            List<String> texts = new ArrayList<String>();
            collectTexts(content, texts);
            System.out.println("== tab " + (i + 1) + ": " + tab.getText() + " ==");
            System.out.println(String.join(" | ", texts));

            View screen = activity.getWindow().getDecorView();
            // The decor view is drawn into a bitmap of its own size, so the PNG shows the whole
            // window, tab bar included.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            String file = "target/tab-" + (i + 1) + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(" + file + ")");
        }
    }

    /** A tab is loading while a progress view in it is shown. */
    private static boolean loading(View view) {
        // A hidden subtree never counts as loading, even if it contains a progress view.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof CircleProgressView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (loading(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is checked before ViewGroup, so buttons and edit fields also give their text.
        // Newlines are replaced so that each text stays a single entry of the joined line.
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text.replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
