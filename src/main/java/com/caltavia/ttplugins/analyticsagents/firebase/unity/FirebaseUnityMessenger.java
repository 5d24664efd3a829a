package com.caltavia.ttplugins.analyticsagents.firebase.unity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

/** The agent's way to Unity; unityBridge is null when the host is not Unity. */
public final class FirebaseUnityMessenger {
    public final TTPUnityMessenger unityBridge;

    public FirebaseUnityMessenger(TTPUnityMessenger unityBridge) {
        this.unityBridge = unityBridge;
    }
}
