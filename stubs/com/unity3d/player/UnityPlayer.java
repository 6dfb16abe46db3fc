package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player. It keeps the current activity, and logs each message the
 * game would receive under the tag "UnityPlayer" as "gameObject.method(message)".
 */
public class UnityPlayer
{
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
