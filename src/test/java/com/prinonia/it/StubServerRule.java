package com.prinonia.it;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Runs the stand-in server of stubs/ for one test, with the app pointed at it. */
public class StubServerRule extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() {
        server = StubServer.start(0);
        System.setProperty("stub.server", server.base());
    }

    @Override
    protected void after() {
        System.clearProperty("stub.server");
        server.stop();
    }

    /** Runs the main looper while background requests answer, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms looper time plus 20 ms sleep give the 10 s. The condition is checked
        // before each round, so a met condition costs nothing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // idleFor advances the looper clock so delayed posts run; the sleep gives background
            // threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever is already due before the last check.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 10 s");
        }
    }
}
