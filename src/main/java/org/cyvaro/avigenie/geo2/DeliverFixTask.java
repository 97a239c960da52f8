package org.cyvaro.avigenie.geo2;

import java.util.concurrent.CountDownLatch;

/**
 * Runs one fix delivery on the positioning thread and releases the waiting caller.
 */
final class DeliverFixTask implements Runnable {
    final LocationService service;
    private final FixListener listener;
    private final LocationHistory fix;
    private final CountDownLatch latch;

    DeliverFixTask(LocationService service, FixListener listener2, LocationHistory fix2, CountDownLatch latch2) {
        this.service = service;
        listener = listener2;
        fix = fix2;
        latch = latch2;
    }

    @Override
    public final void run() {
        // If onFix throws, the latch is never counted down and the caller stays blocked.
        listener.onFix(fix);
        latch.countDown();
    }
}
