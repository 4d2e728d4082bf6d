/*
 * Cocos2d-x game activity that forwards each lifecycle callback it overrides, plus activity
 * results and new intents, to GameSDKProxy, calling super first each time.
 */
package com.velrivik.iwhd;

import android.content.Intent;
import android.os.Bundle;

import com.bririrex.sdk.GameSDKProxy;
import com.bririrex.sdk.LuaHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the Lua scripts reach the SDK through LuaHelper and GameSDKProxy.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LuaHelper is set up with this activity before the SDK proxy receives onCreate.
        LuaHelper.init(this);
        GameSDKProxy.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GameSDKProxy.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameSDKProxy.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameSDKProxy.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GameSDKProxy.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs before the proxy is told, keeping the same super-first order as the
        // other callbacks.
        super.onDestroy();
        GameSDKProxy.onDestroy(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GameSDKProxy.onRestart(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three result values are passed unchanged along with this activity.
        GameSDKProxy.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the intent is forwarded here, unlike the other callbacks, which also pass this
        // activity.
        GameSDKProxy.onNewIntent(intent);
    }
}
