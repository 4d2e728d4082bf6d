package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Cocos2d-x engine's activity: no GL surface, the "GL thread" is the UI thread.
 */
public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public Context getContext() {
        return this;
    }
}
