package com.caltavia.ttplugins.core.interfaces.internal;

/** Sends a message to the game's Unity side. */
public interface TTPUnityMessenger {
    void unitySendMessage(String method, String payload);
}
