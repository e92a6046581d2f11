// Stand-in for the Cocos2d-x JavaScript bridge: there is no script engine here, so each line the
// app sends is logged under this class's tag instead of being run.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
