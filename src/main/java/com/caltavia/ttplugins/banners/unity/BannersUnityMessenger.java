package com.caltavia.ttplugins.banners.unity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

/**
 * What the banners send to Unity goes through this bridge.
 */
public final class BannersUnityMessenger {

    public final TTPUnityMessenger unityBridge;

    public BannersUnityMessenger(TTPUnityMessenger unityBridge) {
        this.unityBridge = unityBridge;
    }
}
