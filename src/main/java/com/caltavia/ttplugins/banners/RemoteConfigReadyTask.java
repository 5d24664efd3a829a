package com.caltavia.ttplugins.banners;

/**
 * Runnable that notifies {@link TTPBanners} that the remote config is ready.
 */
public final class RemoteConfigReadyTask implements Runnable {

    public final TTPBanners banners;

    public RemoteConfigReadyTask(TTPBanners banners) {
        this.banners = banners;
    }

    @Override
    public void run() {
        // Always passes null, so onRemoteConfigReady gets no config object from this path.
        banners.onRemoteConfigReady(null);
    }
}
