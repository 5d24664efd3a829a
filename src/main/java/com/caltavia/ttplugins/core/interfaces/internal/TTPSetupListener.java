package com.caltavia.ttplugins.core.interfaces.internal;

import com.caltavia.ttplugins.core.TTPServiceManager;

/** Told once every configured service is created and registered. */
public interface TTPSetupListener {
    void onSetupComplete(TTPServiceManager.ServiceMap serviceMap);
}
