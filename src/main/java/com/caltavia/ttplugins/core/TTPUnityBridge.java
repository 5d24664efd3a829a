package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.unity3d.player.UnityPlayer;

/** Sends the plug-ins' messages to the game object that Unity's side listens on. */
public class TTPUnityBridge implements TTPUnityMessenger {
    public static final String GAME_OBJECT = "TTPluginsGameObject";

    @Override
    public void unitySendMessage(String method, String payload) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, payload);
    }
}
