package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignActivityTest {

    @Test
    public void signingAddsTodaysPointsDisablesTheButtonMarksTheStreakAndStaysSignedOnComingBack() {
        Ui.signIn("t5-sign");
        SignActivity activity = open();
        assertEquals("我的积分:0", text(activity, R.id.points_details));
        assertEquals("已连续签到0天", text(activity, R.id.btn_sign_count));
        assertEquals("今天签到，可获得5积分哦～", text(activity, R.id.tv_notice2));
        assertEquals("签到\n领积分", text(activity, R.id.tv_sign));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.conner_text).getVisibility());
        assertFalse(firstDayMarked(activity));

        activity.findViewById(R.id.sign_btn_layout).performClick();
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertSigned(activity, "我的积分:5");

        activity.findViewById(R.id.ll_points_details).performClick();
        assertEquals(MyScoreActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertSigned(open(), "我的积分:5");
    }

    @Test
    public void aSignInThatFailsOrThatAnotherScreenMadeFirstClosesItsSpinnerAndAFailedLoadDropsItsOwn() {
        Ui.signIn("t5-sign-twice");
        SignActivity first = open(), second = open();
        Ui.whileDown(() -> {
            first.findViewById(R.id.sign_btn_layout).performClick();
            Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
        first.findViewById(R.id.sign_btn_layout).performClick();
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        second.findViewById(R.id.sign_btn_layout).performClick();
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        Ui.whileDown(() -> {
            SignActivity failed = Robolectric.buildActivity(SignActivity.class).setup().get();
            Ui.waitFor(() -> failed.findViewById(R.id.loading).getVisibility() == View.GONE);
        });
    }

    /** Signs the signed-in user in for today through the screen, as the other screens' tests need. */
    static void signToday() {
        SignActivity activity = open();
        activity.findViewById(R.id.sign_btn_layout).performClick();
        Ui.waitFor(() -> !activity.findViewById(R.id.sign_btn_layout).isClickable());
    }

    private static SignActivity open() {
        SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();
        Ui.waitFor(() -> activity.findViewById(R.id.jp_sign_scroll).isShown());
        return activity;
    }

    private static void assertSigned(SignActivity activity, String points) {
        assertEquals(points, text(activity, R.id.points_details));
        assertEquals("已连续签到1天", text(activity, R.id.btn_sign_count));
        assertEquals("明日再签到，可获得10积分哦～", text(activity, R.id.tv_notice2));
        assertEquals("已签到\n+5积分", text(activity, R.id.tv_sign));
        assertFalse(activity.findViewById(R.id.sign_btn_layout).isClickable());
        assertEquals(View.GONE, activity.findViewById(R.id.conner_text).getVisibility());
        assertTrue(firstDayMarked(activity));
    }

    /** Draws the streak view and tells whether the first day's circle is filled red. */
    private static boolean firstDayMarked(SignActivity activity) {
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.signviews).draw(canvas);
        return shadowOf(canvas).getDrawnCircle(0).paint.getColor() == 0xFFFF4444;
    }

    private static String text(SignActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
