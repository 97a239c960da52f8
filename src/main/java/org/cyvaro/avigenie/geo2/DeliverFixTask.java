/*
 * Delivers one fix on whichever thread runs it: the listener receives the history, and only then
 * is the latch released, so the caller blocked in LocationService.deliver resumes after onFix
 * returns.
 */
package org.cyvaro.avigenie.geo2;

import java.util.concurrent.CountDownLatch;

final class DeliverFixTask implements Runnable {
    final LocationService service;
    private final FixListener listener;
    private final LocationHistory fix;
    private final CountDownLatch latch;

    DeliverFixTask(LocationService service, FixListener listener, LocationHistory fix, CountDownLatch latch) {
        this.service = service;
        this.listener = listener;
        this.fix = fix;
        this.latch = latch;
    }

    @Override
    public final void run() {
        listener.onFix(fix);
        latch.countDown();
    }
}
