package com.valnomex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Test helpers: the stub server, and waiting on the main looper for the server's answers. */
public final class Ui {

    private Ui() {
    }

    public static void startServer() {
        StubServer.start();
    }

    /**
     * Runs the main looper, its clock keeping pace with the real one (so that frames are drawn and the
     * answers that the server's threads post are handled), until the condition holds; fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (true) {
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
