package com.epicgames.ue4;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Unreal Engine's GameActivity, which is not part of this project. Its onCreate starts
 * the graphics add-on as the engine's activity does; the engine calls that the add-on makes are
 * only logged (tag GameActivity), so a run shows what reached the engine.
 */
public class GameActivity extends Activity {
    private static final String TAG = "GameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.alert.DisplayTuner.startWatchers(this);
    }

    public void nativeConsoleCommand(String command) {
        Log.i(TAG, "nativeConsoleCommand " + command);
    }

    public void AndroidThunkJava_UseSurfaceViewWorkaround() {
        Log.i(TAG, "AndroidThunkJava_UseSurfaceViewWorkaround");
    }

    public void AndroidThunkJava_SetDesiredViewSize(int width, int height) {
        Log.i(TAG, "AndroidThunkJava_SetDesiredViewSize " + width + "x" + height);
    }

    public void nativeSetSurfaceViewInfo(int width, int height) {
        Log.i(TAG, "nativeSetSurfaceViewInfo " + width + "x" + height);
    }
}
