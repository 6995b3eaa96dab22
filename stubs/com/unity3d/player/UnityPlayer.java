// Stand-in for Unity's player (the host engine, not here): each message that the plug-in sends to a
// Unity object is printed as one line, "<object>.<method>: <message>", so a run shows what Unity receives.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + ": " + message);
    }
}
