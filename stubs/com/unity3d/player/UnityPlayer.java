// Stand-in for Unity's player (the engine that loads these plug-ins is not rebuilt here): it only
// records and prints each message the plug-ins send to the game.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /** Every message sent, as "gameObject.method message". */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        messages.add(line);
        System.out.println("Unity <- " + line);
    }
}
