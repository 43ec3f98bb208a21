/*
 * Exercises LoginActivity with Robolectric: password login against the stub server, the login
 * button's enabling, the password-visibility toggle, and the taobao_login flow driven by the
 * session set on LoginService. Outcomes are judged by the "user" SharedPreferences, the latest
 * toast, the loading dialog and whether the activity is finishing. The @After hook clears the
 * LoginService session, so a session set in one test never reaches the next.
 */
package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.LoginService;
import com.loopj.android.http.PersistentCookieStore;
import com.valnomex.R;
import com.valnomex.Ui;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void signOutOfTaobao() {
        LoginService.setSession(null);
    }

    private static LoginActivity login(String name, String password) {
        Ui.startServer();
        LoginActivity activity = open();
        ((EditText) activity.findViewById(R.id.username)).setText(name);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click only sends the request; callers wait for finishing or for a toast before they
        // assert.
        activity.findViewById(R.id.login_go).performClick();
        return activity;
    }

    private static SharedPreferences user(LoginActivity activity) {
        // Mode 0 is MODE_PRIVATE; "user" is the preferences file the tests expect the signed-in
        // user in.
        return activity.getSharedPreferences("user", 0);
    }

    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void rightPasswordStoresTheUserCopiesTheCookiesAndFinishes() {
        Ui.startServer();
        // Each test registers its own user name, so one test's account never answers another's
        // login.
        StubServer.addUser("login-right", "pw1");
        LoginActivity activity = login("login-right", "pw1");
        Ui.waitFor(activity::isFinishing);

        SharedPreferences user = user(activity);
        assertEquals("login-right", user.getString("name", null));
        // Only the presence of userid is checked, since its value comes from the server.
        assertFalse(user.getString("userid", "").isEmpty());
        assertEquals("0", user.getString("score", null));
        assertEquals("0.00", user.getString("money", null));
        assertEquals("", user.getString("email", null));
        assertEquals("", user.getString("mobile", null));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

        // The first cookie kept by PersistentCookieStore is taken as the session; the WebView
        // CookieManager must hold the same name=value pair for the web base URL.
        Cookie sid = new PersistentCookieStore(activity).getCookies().get(0);
        String web = activity.getString(R.string.web);
        assertTrue(CookieManager.getInstance().getCookie(web).contains(sid.getName() + "=" + sid.getValue()));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        Ui.startServer();
        StubServer.addUser("login-wrong", "pw1");
        LoginActivity activity = login("login-wrong", "pw2");
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // getAll().isEmpty() shows a refused login stores nothing at all, not even the name.
        assertTrue(user(activity).getAll().isEmpty());

        // With the server down, the click must still end with sku_loading GONE and the activity
        // left open.
        Ui.whileDown(() -> {
            activity.findViewById(R.id.login_go).performClick();
            Ui.waitFor(() -> activity.findViewById(R.id.sku_loading).getVisibility() == View.GONE);
        });
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginButtonIsEnabledOnlyWhileBothFieldsHoldMoreThanSpaces() {
        LoginActivity activity = open();
        EditText name = (EditText) activity.findViewById(R.id.username);
        EditText password = (EditText) activity.findViewById(R.id.password);
        View button = activity.findViewById(R.id.login_go);

        assertFalse(button.isEnabled());
        name.setText("someone");
        assertFalse(button.isEnabled());
        password.setText("   ");
        assertFalse(button.isEnabled());
        password.setText(" pw ");
        // Surrounding spaces are ignored but inner text counts: "   " keeps the button off, while
        // " pw " turns it on.
        assertTrue(button.isEnabled());
        name.setText("  ");
        assertFalse(button.isEnabled());
    }

    @Test
    public void eyeButtonShowsAndHidesThePassword() {
        LoginActivity activity = open();
        EditText password = (EditText) activity.findViewById(R.id.password);
        View eye = activity.findViewById(R.id.qiehuan);

        // The field starts masked, and each click on qiehuan toggles between masked and plain.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        eye.performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void taobaoLoginFailsUntilASessionIsSignedInClosesItsSpinnerWhenTheServerRefusesThenStoresThatUser() {
        Ui.startServer();
        LoginActivity activity = open();
        activity.findViewById(R.id.taobao_login).performClick();

        // With no session on LoginService the click fails at once: a toast, the dialog not showing
        // and the activity kept.
        assertEquals("淘宝授权失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        Session refused = new Session();
        refused.nick = "tb-nick-refused";
        // A nick with an empty openId is expected to be refused, which ends in the toast "授权失败",
        // not the first failure's text.
        refused.openId = "";
        LoginService.setSession(refused);
        activity.findViewById(R.id.taobao_login).performClick();
        Ui.waitFor(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        Session session = new Session();
        session.nick = "tb-nick-login";
        session.openId = "open-login-1";
        session.openSid = "sid-login-1";
        session.avatarUrl = "http://localhost:8866/img/avatar.png";
        LoginService.setSession(session);
        // The first click with a full session happens with the server down: the dialog must close
        // and the activity stay. The second click finishes.
        Ui.whileDown(() -> {
            activity.findViewById(R.id.taobao_login).performClick();
            Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.taobao_login).performClick();
        Ui.waitFor(activity::isFinishing);

        // The stored name is the session's nick, as nothing was typed into the form.
        assertEquals("tb-nick-login", user(activity).getString("name", null));
        assertNotNull(user(activity).getString("userid", null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
