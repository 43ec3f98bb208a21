/*
 * Collects the test helpers that drive the stub server and the main looper. whileDown and
 * whileHeld wrap test steps in a server state and always restore it. signIn goes through the real
 * login screen. waitFor is how every test lets background answers reach the UI.
 */
package com.valnomex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.valnomex.home.LoginActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Test helpers: the stub server, and waiting on the main looper for the server's answers. */
public final class Ui {

    private Ui() {
    }

    public static void startServer() {
        StubServer.start();
    }

    /** Runs the steps with the server down (its API answers 503), and brings it up again after them. */
    public static void whileDown(Runnable steps) {
        startServer();
        // The finally block brings the server back up even when the steps fail, so later tests
        // start with it running.
        StubServer.setDown(true);
        try {
            steps.run();
        } finally {
            StubServer.setDown(false);
        }
    }

    /** Runs the steps while the server holds its answers back: they come once the steps are done. */
    public static void whileHeld(Runnable steps) {
        startServer();
        // The lock is held for all of the steps and released when they return or throw.
        synchronized (StubServer.lock()) {
            steps.run();
        }
    }

    /** Adds a new user on the server and signs it in through LoginActivity, as a person would. */
    public static void signIn(String name) {
        startServer();
        StubServer.addUser(name, "secret");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login_go).performClick();
        waitFor(login::isFinishing);
    }

    /**
     * Runs the main looper, its clock keeping pace with the real one (so that frames are drawn and the
     * answers that the server's threads post are handled), until the condition holds; fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Each pass advances the looper's clock by 2ms and then sleeps 2ms of real time,
                // so both clocks move together. The AssertionError from fail is an Error, so it
                // passes the catch unchanged. Exceptions from the condition are rethrown wrapped
                // in an AssertionError.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting for the screen");
                }
                Thread.sleep(2);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
