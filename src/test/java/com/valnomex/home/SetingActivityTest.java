/*
 * Checks SetingActivity's settings screen. The push switch reads and writes the "switch" flag in
 * the "push" preferences. The cache size sums the internal and external cache folders, and
 * clearing empties both. Logout is confirmed through a dialog before the user preferences and
 * cookies are cleared. The version check either offers an update that starts UpdateService or
 * reports the current version as the latest. The update test raises the stub server's version and
 * restores it in finally, so other tests see version 1.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.PersistentCookieStore;
import com.valnomex.R;
import com.valnomex.Ui;
import com.valnomex.services.UpdateService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetingActivityTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pushSwitchShowsTheSavedStateAndSavesATap() {
        SharedPreferences push = RuntimeEnvironment.getApplication().getSharedPreferences("push", Context.MODE_PRIVATE);
        // Stored as false before the activity is built, so the switch must show the saved value
        // rather than a default.
        push.edit().putBoolean("switch", false).commit();
        SetingActivity activity = Robolectric.buildActivity(SetingActivity.class).setup().get();
        SwitchButton button = (SwitchButton) activity.findViewById(R.id.push_switch);
        assertFalse(button.isChecked());

        button.performClick();
        assertTrue(button.isChecked());
        // The tap alone writes the preference; there is no separate save step.
        assertTrue(push.getBoolean("switch", false));
        assertEquals("V1.0", text(activity.getWindow().getDecorView(), R.id.version));
    }

    @Test
    public void clearingTheCacheEmptiesBothFoldersAndShowsTheNewSize() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Writes a 1024-byte file in a sub folder of each cache. The total of 2048 bytes must show
        // as "2.00KB", which also shows nested folders are counted.
        File[] dirs = {app.getCacheDir(), app.getExternalCacheDir()};
        for (File dir : dirs) {
            new File(dir, "sub").mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "sub/f"))) {
                out.write(new byte[1024]);
            }
        }
        SetingActivity activity = Robolectric.buildActivity(SetingActivity.class).setup().get();
        assertEquals("2.00KB", text(activity.getWindow().getDecorView(), R.id.huancun));

        activity.findViewById(R.id.clear_huancun).performClick();
        // The first toast appears at once and the completion toast later, hence the wait.
        assertEquals("正在清除缓存", ShadowToast.getTextOfLatestToast());
        Ui.waitFor(() -> "缓存清除完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0.00KB", text(activity.getWindow().getDecorView(), R.id.huancun));
        for (File dir : dirs) {
            // Both folders must be empty, so the sub folders are removed as well as the files.
            assertEquals(0, dir.listFiles().length);
        }
    }

    @Test
    public void logoutAsksThenClearsTheUserAndCookies() {
        // With nobody signed in, the logout row is hidden.
        SetingActivity signedOut = Robolectric.buildActivity(SetingActivity.class).setup().get();
        assertEquals(View.GONE, signedOut.findViewById(R.id.outlogin).getVisibility());

        Ui.signIn("t6-logout");
        SetingActivity activity = Robolectric.buildActivity(SetingActivity.class).setup().get();
        View outLogin = activity.findViewById(R.id.outlogin);
        assertEquals(View.VISIBLE, outLogin.getVisibility());
        outLogin.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定退出当前登录账号吗？", text(dialog.getWindow().getDecorView(), R.id.alert_text));
        // d_close only dismisses the dialog; the cookies are still there afterwards.
        dialog.findViewById(R.id.d_close).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(new PersistentCookieStore(activity).getCookies().isEmpty());

        outLogin.performClick();
        // d_ok clears the "user" preferences and the cookie store, then finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.d_ok).performClick();
        assertTrue(activity.getSharedPreferences("user", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(new PersistentCookieStore(activity).getCookies().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewerServerVersionOffersTheUpdateAndOkStartsTheDownload() {
        Ui.startServer();
        // Version 2 on the stub makes the server newer than the app; finally restores 1 even if an
        // assertion fails.
        StubServer.setUpdateVersion(2);
        try {
            SetingActivity activity = Robolectric.buildActivity(SetingActivity.class).setup().get();
            activity.findViewById(R.id.version_check).performClick();
            Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog.getWindow().getDecorView();
            assertEquals("检测到新版本1.1", text(root, R.id.versionname));
            assertEquals("修复了已知问题\n优化了首页加载速度\n新增每日签到积分", text(root, R.id.alert_text));

            root.findViewById(R.id.d_ok).performClick();
            assertFalse(dialog.isShowing());
            Intent started = shadowOf(activity).getNextStartedService();
            assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
            // The url extra names the APK for the server's version 2.
            assertEquals("http://localhost:8866/apk/app-2.apk", started.getStringExtra("url"));
        } finally {
            StubServer.setUpdateVersion(1);
        }
    }

    @Test
    public void theSameVersionSaysItIsTheLatest() {
        Ui.startServer();
        SetingActivity activity = Robolectric.buildActivity(SetingActivity.class).setup().get();
        activity.findViewById(R.id.version_check).performClick();
        Ui.waitFor(() -> "当前版本是最新版".equals(ShadowToast.getTextOfLatestToast()));
        // A matching version shows only a toast and never a dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
