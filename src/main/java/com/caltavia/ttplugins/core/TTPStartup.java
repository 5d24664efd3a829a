/*
 * Counts open prerequisites: each creation adds one and each first fulfilment removes one. Ready
 * means all created so far are fulfilled, so with none created it is ready at once.
 */
package com.caltavia.ttplugins.core;

import java.util.concurrent.atomic.AtomicInteger;

/** Startup is ready once every prerequisite that was asked for has been fulfilled. */
public class TTPStartup {
    private final AtomicInteger open = new AtomicInteger();

    public class Prerequisite {
        private boolean fulfilled;

        public synchronized void prerequisiteFulfilled() {
            // The flag makes repeat calls harmless, so one prerequisite lowers the count at most
            // once.
            if (!fulfilled) {
                fulfilled = true;
                open.decrementAndGet();
            }
        }
    }

    public Prerequisite createStartupPrerequisite() {
        open.incrementAndGet();
        return new Prerequisite();
    }

    public boolean isReady() {
        return open.get() == 0;
    }
}
