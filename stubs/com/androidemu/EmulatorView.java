// Stand-in for the emulator core's screen: with no core there are no frames, so it draws nothing
// and logs the settings it is given under its own tag.
package com.androidemu;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

public class EmulatorView extends SurfaceView {
    public static final String TAG = "EmulatorView";

    private Emulator emulator;

    public EmulatorView(Context context) {
        super(context);
    }

    public void setEmulator(Emulator emulator) {
        this.emulator = emulator;
    }

    public void setScalingMode(int mode) {
        Log.i(TAG, "setScalingMode " + mode);
        requestLayout();
    }

    public void setActualSize(int width, int height) {
        Log.i(TAG, "setActualSize " + width + "x" + height);
        getHolder().setFixedSize(width, height);
    }
}
