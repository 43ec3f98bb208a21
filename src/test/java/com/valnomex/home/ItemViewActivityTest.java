/*
 * Exercises ItemViewActivity, the single-item screen: its texts, coupon button, description,
 * picture, share intent, the top bar's fade on scroll, and the favourite button when signed out,
 * when signed in, and with a session the server no longer knows. open starts the server, builds
 * the screen with the id extra and waits until the loadings overlay is gone. Every assertion after
 * it therefore sees a finished load or a finished failure. The helpers read from the activity
 * field, which each call to open replaces.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.PersistentCookieStore;
import com.valnomex.R;
import com.valnomex.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ItemViewActivityTest {

    private ItemViewActivity activity;

    private void open(String id) {
        Ui.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class).putExtra("id", id);
        activity = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
        Ui.waitFor(() -> activity.findViewById(R.id.loadings).getVisibility() == View.GONE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int topAlpha() {
        // The top bar's background is a ColorDrawable whose alpha follows the scroll.
        return ((ColorDrawable) activity.findViewById(R.id.tops).getBackground()).getAlpha();
    }

    private String started() {
        // Uses up the next started activity and returns only its class name.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheItemItsCouponOpensTheCouponPageAndShareCarriesTitlePriceAndLink() {
        open("1");
        assertEquals("韩版收腰碎花连衣裙夏季新款", text(R.id.item_title));
        assertEquals("韩版收腰碎花连衣裙夏季新款", text(R.id.title));
        // Item 1 costs 89.00 with a coupon of 30, which gives the coupon price of 59.00.
        assertEquals("59.00", text(R.id.coupon_price));
        assertEquals("¥89.00", text(R.id.price));
        assertEquals("30", text(R.id.couponMoney));
        assertEquals(View.VISIBLE, visibility(R.id.quan_btn));
        // The description is loaded into the web view as data, so the shadow's last loaded data
        // holds the HTML.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadData().data.contains("<p>韩版收腰碎花连衣裙夏季新款</p>"));
        ImageView picture = (ImageView) activity.findViewById(R.id.img);
        // The picture first shows the image_indicator drawable; the wait passes once a bitmap from
        // another source has replaced it.
        Ui.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.image_indicator);

        // For item 1 the coupon button and go open the same coupon page.
        for (int button : new int[] {R.id.quan_btn, R.id.go}) {
            activity.findViewById(button).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebLoadsActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("http://localhost:8866/page/quan1.html", started.getStringExtra("url"));
        }

        activity.findViewById(R.id.share).performClick();
        // Share goes through a chooser with the send intent in EXTRA_INTENT; its subject ends with
        // the coupon price, and its text is the title, a space and the buy link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("专享价：¥59.00元"));
        assertEquals("韩版收腰碎花连衣裙夏季新款 http://localhost:8866/page/buy1.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anItemTheServerFailsToSendDropsItsSpinner() {
        Ui.whileDown(() -> open("1")); // open waits for the loading overlay to go
    }

    @Test
    public void anItemWithoutCouponHidesTheCouponButton() {
        // Item 6 has no coupon, so the button and the coupon price row are both gone.
        open("6");
        assertEquals("莫代尔打底衫女长袖", text(R.id.item_title));
        assertEquals(View.GONE, visibility(R.id.quan_btn));
        assertEquals(View.GONE, visibility(R.id.quan_show_price));
    }

    @Test
    @Config(qualifiers = "w400dp-h300dp")
    public void scrollingDownFadesTheTopBarInAndSwapsItsIcons() {
        open("2");
        View scroll = activity.findViewById(R.id.scroll);
        ImageButton back = (ImageButton) activity.findViewById(R.id.back);
        ImageButton share = (ImageButton) activity.findViewById(R.id.share);
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        // A quarter of the width gives alpha 127, 255/2 in integer division; at that point the
        // title stays hidden and the icons stay white.
        scroll.scrollTo(0, width / 4);
        assertEquals(255 / 2, topAlpha());
        assertEquals(View.GONE, visibility(R.id.title));
        assertEquals(R.drawable.topicon_back_white, shadowOf(back.getDrawable()).getCreatedFromResId());

        // A full width gives alpha 255, shows the title and swaps both icons to black.
        scroll.scrollTo(0, width);
        assertEquals(255, topAlpha());
        assertEquals(View.VISIBLE, visibility(R.id.title));
        assertEquals(R.drawable.topicon_back_black, shadowOf(back.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.topicon_share_black, shadowOf(share.getDrawable()).getCreatedFromResId());

        // Back at 0 the bar reverts: the title is hidden and the icons are white again.
        scroll.scrollTo(0, 0);
        assertEquals(View.GONE, visibility(R.id.title));
        assertEquals(R.drawable.topicon_share_white, shadowOf(share.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void favouriteSignedOutOpensLoginAndOnceSignedInThereAddsTheItemOnTheServer() {
        open("4");
        // Signed out, the favourite button opens LoginActivity instead of adding the favourite.
        activity.findViewById(R.id.favor_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        StubServer.addUser("t11-favour", "secret");
        // The login intent builds a real LoginActivity; waiting on isFinishing means the sign-in
        // answer came back and the login screen closed itself.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("t11-favour");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login_go).performClick();
        Ui.waitFor(login::isFinishing);

        // The first activity's button now adds the favourite, and reopening item 4 reads the state
        // back, where favor shows.
        activity.findViewById(R.id.favor_btn).performClick();
        Ui.waitFor(() -> "已添加收藏".equals(ShadowToast.getTextOfLatestToast()));
        open("4");
        assertEquals(View.VISIBLE, visibility(R.id.favor));
    }

    @Test
    public void favouriteSignedInAddsThenRemovesTheItemOnTheServer() {
        Ui.signIn("t3-favour");
        open("5");
        activity.findViewById(R.id.favor_btn).performClick();
        Ui.waitFor(() -> "已添加收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, visibility(R.id.favor));
        assertEquals(View.GONE, visibility(R.id.unfavor));

        // Reopening between the add and the remove shows that the add was stored; favor and
        // unfavor always show one at a time.
        open("5");
        assertEquals(View.VISIBLE, visibility(R.id.favor));
        activity.findViewById(R.id.favor_btn).performClick();
        Ui.waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, visibility(R.id.unfavor));
        assertEquals(View.GONE, visibility(R.id.favor));
    }

    @Test
    public void favouriteWithASessionTheServerNoLongerKnowsSignsOutAndOpensLogin() {
        Ui.signIn("t3-stale");
        // Clearing the persistent cookie store drops the session while the user stays stored in
        // preferences, so the favourite press leads to login, an empty user preferences file and
        // an unchanged unfavor mark.
        new PersistentCookieStore(RuntimeEnvironment.getApplication()).clear();
        open("7");
        activity.findViewById(R.id.favor_btn).performClick();
        Ui.waitFor(() -> visibility(R.id.favor_loading) == View.GONE);
        assertEquals(LoginActivity.class.getName(), started());
        assertTrue(activity.getSharedPreferences("user", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(View.VISIBLE, visibility(R.id.unfavor));
    }
}
