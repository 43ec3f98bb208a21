/*
 * Exercises RegActivity against the stub server. Each test waits for the captcha image, reads it
 * pixel by pixel into digits, fills the four fields and taps register. One test completes a
 * registration and follows the started intent into MainActivity's account tab. The others check
 * when the button is enabled, and that each refused try shows the server's message, keeps the
 * screen open, stores no user and loads a new captcha. StubServer.addUser seeds a name that is
 * already taken.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.Ui;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegActivityTest {

    /** The captcha's 3x5 digits 0-9, rows top to bottom, as a person learns to read them. */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** Reads the captcha the screen shows: 4 digits one cell apart, after a border of one cell, 17 cells wide. */
    private static String readCaptcha(RegActivity activity) {
        Bitmap image = captcha(activity);
        // The width is 17 cells: one border cell, four digits of 3 cells, three 1-cell gaps and
        // one border cell (1 + 12 + 3 + 1). A 170-pixel-wide image gives 10-pixel cells.
        int cell = image.getWidth() / 17;
        StringBuilder code = new StringBuilder();
        for (int d = 0; d < 4; d++) {
            StringBuilder glyph = new StringBuilder();
            for (int i = 0; i < 15; i++) {
                // Cell i of digit d is at column 1 + 4d + i % 3 and row 1 + i / 3, sampled at its
                // centre. For example, d = 1 and i = 4 give column 6 and row 2, which with
                // 10-pixel cells is pixel (65, 25).
                int pixel = image.getPixel(cell * (1 + 4 * d + i % 3) + cell / 2, cell * (1 + i / 3) + cell / 2);
                // A dark sample, with red below 128, counts as a set cell.
                glyph.append(Color.red(pixel) < 128 ? '1' : '0');
            }
            // indexOf gives the digit whose pattern matches; a glyph that matches none appends
            // "-1".
            code.append(Arrays.asList(DIGITS).indexOf(glyph.toString()));
        }
        return code.toString();
    }

    private static Bitmap captcha(RegActivity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.ver)).getDrawable();
        // Stays null until the activity puts a bitmap drawable in the image view; open waits for
        // that.
        return drawable == null ? null : drawable.getBitmap();
    }

    private static RegActivity open() {
        Ui.startServer();
        RegActivity activity = Robolectric.buildActivity(RegActivity.class).setup().get();
        Ui.waitFor(() -> captcha(activity) != null);
        return activity;
    }

    private static void fill(RegActivity activity, String name, String password, String again, String code) {
        ((EditText) activity.findViewById(R.id.username)).setText(name);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.repassword)).setText(again);
        ((EditText) activity.findViewById(R.id.vercode)).setText(code);
    }

    @Test
    public void rightRegistrationWithATappedNewCaptchaStoresTheUserAndReturnsToMainActivitySignedIn() {
        RegActivity activity = open();
        Bitmap first = captcha(activity);
        activity.findViewById(R.id.ver).performClick();
        // Tapping the image loads a new captcha. Comparing by reference waits until a different
        // bitmap object is shown, so the code read below belongs to the new image.
        Ui.waitFor(() -> captcha(activity) != first);

        fill(activity, "reg-new", "pw1", "pw1", readCaptcha(activity));
        activity.findViewById(R.id.reg_go).performClick();
        Ui.waitFor(activity::isFinishing);

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        SharedPreferences user = activity.getSharedPreferences("user", 0);
        assertEquals("reg-new", user.getString("name", null));
        assertFalse(user.getString("userid", "").isEmpty());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Builds MainActivity from the intent RegActivity started, then opens the fifth tab. The
        // signed-in state shows there as a hidden login panel and the stored name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ((RadioGroup) main.findViewById(R.id.home_radio_button_group)).getChildAt(4).performClick();
        Ui.waitFor(() -> main.fragments.get(4).getView() != null);
        View tab = main.fragments.get(4).getView();
        assertEquals(View.GONE, tab.findViewById(R.id.login_lay).getVisibility());
        assertEquals("reg-new", ((TextView) tab.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void registerButtonNeedsAllFourFields() {
        RegActivity activity = open();
        View button = activity.findViewById(R.id.reg_go);
        assertFalse(button.isEnabled());
        // A single space in the code field keeps the button disabled, so whitespace alone does not
        // count as filled.
        fill(activity, "reg-fields", "pw1", "pw1", " ");
        assertFalse(button.isEnabled());
        ((EditText) activity.findViewById(R.id.vercode)).setText("1234");
        assertTrue(button.isEnabled());
        ((EditText) activity.findViewById(R.id.repassword)).setText("");
        assertFalse(button.isEnabled());
    }

    @Test
    public void refusedRegistrationsShowTheServersMessageAndLoadANewCaptcha() {
        RegActivity activity = open();
        StubServer.addUser("reg-taken", "pw0");
        // Each row holds name, password, repeated password, captcha code (null means read the real
        // captcha) and the expected toast. The rows send a wrong code, mismatched passwords and
        // the taken name.
        String[][] tries = {
            {"reg-refused", "pw1", "pw1", "0000x", "验证码错误"},
            {"reg-refused", "pw1", "pw2", null, "两次输入的密码不一致"},
            {"reg-taken", "pw1", "pw1", null, "用户名已被注册"},
        };
        for (String[] t : tries) {
            // Saved before the tap so the wait can see a new captcha replace it.
            Bitmap shown = captcha(activity);
            fill(activity, t[0], t[1], t[2], t[3] == null ? readCaptcha(activity) : t[3]);
            // Reset so the wait below sees only the toast from this try.
            ShadowToast.reset();
            activity.findViewById(R.id.reg_go).performClick();
            Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && captcha(activity) != shown);
            assertEquals(t[4], ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            assertTrue(activity.getSharedPreferences("user", 0).getAll().isEmpty());
        }
        // With the server down, a tap must still end with the loading view hidden, and the screen
        // stays open.
        Ui.whileDown(() -> {
            activity.findViewById(R.id.reg_go).performClick();
            Ui.waitFor(() -> activity.findViewById(R.id.sku_loading).getVisibility() == View.GONE);
        });
        assertFalse(activity.isFinishing());
    }
}
