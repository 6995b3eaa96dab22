package com.ixlador.crbtandroid.SpecificBT.Utilities;

import android.content.Context;

import com.ixlador.crbtandroid.LogMgr;
import com.unity3d.player.UnityPlayer;

public class ExternalNotify {
    /**
     * False until initialize sees a Unity activity.
     */
    private static boolean mIsUnity;

    public static void initialize(Context context) {
        //If the context from which we are calling the BT communication
        //is Unity's player activity, then we use its messaging system
        if (context.getClass().getName().equals("com.unity3d.player.UnityPlayerActivity")) {
            LogMgr.log("External Module is Unity, I will use its specific messaging system.");
            mIsUnity = true;
        } else {
            LogMgr.log("External Module is not Unity. Use a custom messaging system or the native one");
        }
    }

    /**
     * Notify external caller. If the caller is Unity, call a method on the CRBTLib game object
     */
    public static void sendMessage(String methodName, String message) {
        // Without Unity the message is dropped; nothing else is notified.
        if (mIsUnity){
            UnityPlayer.UnitySendMessage("CRBTLib", methodName, message);
        }
    }

    /**
     * Returns if the caller of the Interface is Unity
     */
    public static boolean isUnity(){
        return mIsUnity;
    }
}
