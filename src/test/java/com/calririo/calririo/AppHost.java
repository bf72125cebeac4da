package com.calririo.calririo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.FacebookSdk;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** The host's part in tests: the backend stand-in, the Facebook SDK's start-up, and waiting on the main looper. */
public final class AppHost {
    private AppHost() {
    }

    /** Starts the backend stand-in with a fresh store and initialises the Facebook SDK as its provider would. */
    public static void start() {
        Backend.start();
        Backend.reset();
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (network answers arrive there). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
