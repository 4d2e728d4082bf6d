package com.velrivik.iwhd;

import com.bririrex.sdk.GameSDKProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the host starts the game, and the Lua scripts' part is played once.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        Host.startApp();
        GameSDKProxy.initSDK("{}", 1);
        Host.waitFor("onInitResult");
    }
}
