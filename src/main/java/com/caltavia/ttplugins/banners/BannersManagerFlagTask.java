package com.caltavia.ttplugins.banners;

/**
 * Executor task of a remote configuration applied while shown: clears the provider's loaded flag
 * (1, false), so the manager leaves the old Admob view until the re-created one loads.
 */
public final class BannersManagerFlagTask extends BannerStateTask {

    public BannersManagerFlagTask(BannerManager manager, int providerType, boolean loaded) {
        super(manager, providerType, loaded);
    }
}
