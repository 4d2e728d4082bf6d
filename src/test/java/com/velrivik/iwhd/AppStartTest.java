package com.velrivik.iwhd;

import static org.junit.Assert.assertTrue;

import com.bririrex.sdk.GameSDKProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsAndReportsInit() throws Exception {
        Host.startApp();
        GameSDKProxy.initSDK("{}", 1);
        assertTrue(Host.waitFor("onInitResult").contains("Lua onInitResult <- {\"code\":0,"));
    }

    @Test
    public void badJsonFailsInit() throws Exception {
        Host.startApp();
        GameSDKProxy.initSDK("{not json", 1);
        assertTrue(Host.waitFor("onInitResult").contains("Lua onInitResult <- {\"code\":1,"));
    }
}
