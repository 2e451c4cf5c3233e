/*
 * Starts the portal server for tests and polls a condition until it holds or the time runs out,
 * letting the main looper run queued work between checks.
 */
package com.dorsaria.cinematix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import portal.PortalServer;

/** Test helper: starts the portal stand-in and runs the main looper until a condition holds. */
public class Portal {

    public static void start() {
        try {
            PortalServer.start();
        } catch (Exception e) {
            // Wrapped so that callers need not handle the checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Waits up to 10 seconds by default.
        await(condition, 10000);
    }

    public static void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling the main looper runs posted main-thread work that the condition may depend
            // on. Checks repeat about every 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
