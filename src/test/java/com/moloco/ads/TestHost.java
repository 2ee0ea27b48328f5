package com.moloco.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.moloco.ads.adserver.AdServer;
import com.moloco.ads.context.DeviceInfo;
import com.moloco.ads.context.NetworkHolder;

import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in ad server and clears what the JVM-wide singletons kept from an earlier test.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void reset() throws Exception {
        AdServer.start();
        AdServer.received.clear();
        DeviceInfo.INSTANCE.context = null;
        DeviceInfo.INSTANCE.location = null;
        DeviceInfo.INSTANCE.setAdvertisingIdInfo(null);
        if (NetworkHolder.requestQueue != null) {
            NetworkHolder.requestQueue.stop();
            NetworkHolder.requestQueue = null;
        }
    }

    /**
     * Runs the main looper's due tasks until done or the time is up; what runs on other threads
     * goes on meanwhile.
     */
    public static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static void awaitRequests(int count) throws InterruptedException {
        idleUntil(() -> AdServer.received.size() >= count, 10000);
    }

    /** Gives a request that should not come the time to come. */
    public static void settle() throws InterruptedException {
        idleUntil(() -> false, 1000);
    }
}
