/*
 * Wraps TTPElephantImpl.fetchInstalledApps in a Runnable so callers can run the network fetch on a
 * new thread.
 */
package com.caltavia.ttplugins.elephant;

public final class InstalledAppsFetchTask implements Runnable {

    public final TTPElephantImpl elephantImpl;

    public InstalledAppsFetchTask(TTPElephantImpl elephantImpl) {
        this.elephantImpl = elephantImpl;
    }

    @Override
    public void run() {
        elephantImpl.fetchInstalledApps();
    }
}
