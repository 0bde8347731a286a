/*
 * Hands out request codes for PendingIntents, a new one on every call.
 */
package net.mivorio.dev459376.app948098;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
