/*
 * Checks what GameSDKProxy.initSDK reports to Lua's onInitResult: code 0 for an empty JSON object,
 * and code 1 both for JSON that cannot be parsed and when the GAME_SDK_APPID meta-data entry is
 * missing from the package.
 */
package com.velrivik.iwhd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.bririrex.sdk.GameSDKProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void missingSettingsFailInit() throws Exception {
        Host.startApp();
        Application app = RuntimeEnvironment.getApplication();
        // The entry is removed from the package info that Robolectric serves, after startApp has
        // already built the first game activity.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("GAME_SDK_APPID");
        // Init then runs after this second activity has been set up from the changed package info.
        Robolectric.buildActivity(AppActivity.class).setup(); // the game activity made again
        GameSDKProxy.initSDK("{}", 1);
        assertTrue(Host.waitFor("onInitResult").contains("Lua onInitResult <- {\"code\":1,"));
    }
}
