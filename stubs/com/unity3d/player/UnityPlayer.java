package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's message bridge (Unity is not rebuilt here): each message that
 * the plug-in sends to a game object is logged under the tag "Unity".
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
