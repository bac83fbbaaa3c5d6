// Stand-in for the Unity engine, which is not rebuilt here: only the member that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The engine's player activity; the game's scripts run on it. */
    public static Activity currentActivity;
}
