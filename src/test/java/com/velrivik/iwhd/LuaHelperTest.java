/*
 * Checks the LuaHelper calls that answer Lua with expansion file paths, phone info and the package
 * signature, plus GameSDKProxy's Base64 helper.
 */
package com.velrivik.iwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import com.bririrex.sdk.GameSDKProxy;
import com.bririrex.sdk.LuaHelper;

import java.io.FileInputStream;
import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LuaHelperTest {

    @Test
    public void expansionPathsGoToTheFunction() throws Exception {
        Host.startApp();
        LuaHelper.getExpansionPath("{}", 5);
        // Waits until function 5 is released, then undoes the JSON escaping of slashes so the
        // paths can be matched as plain text.
        String lua = Host.waitFor("Lua function 5 released").replace("\\/", "/");
        assertTrue(lua, lua.contains("/Android/obb/com.velrivik.iwhd/main.1.com.velrivik.iwhd.obb"));
        assertTrue(lua, lua.contains("/Android/obb/com.velrivik.iwhd/patch.1.com.velrivik.iwhd.obb"));
    }

    @Test
    public void phoneInfoGoesToSetPhoneInfos() throws Exception {
        Host.startApp();
        LuaHelper.loadPhoneInfo();
        String lua = Host.waitFor("Lua setPhoneInfos <- ");
        assertTrue(lua, lua.matches("(?s).*\"resolution\":\"\\d+\\*\\d+\".*\"os\":\"android\".*"));
    }

    @Test
    public void signatureOfThePackage() throws Exception {
        Host.startApp();
        Application app = RuntimeEnvironment.getApplication();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The certificate under alias "standin", in the PKCS12 file named by the system property,
        // becomes the package's single signature, so Lua's answer can be compared with its
        // toCharsString form.
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        Signature signature = new Signature(keys.getCertificate("standin").getEncoded());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { signature };
        LuaHelper.getBririrex("{}", 7);
        assertTrue(Host.waitFor("Lua function 7 <- ").contains("{\"signature\":\"" + signature.toCharsString() + "\"}"));
        // Neither call has an assertion; the test requires only that each returns without
        // throwing, once for the installed package and once for a package that is not installed.
        LuaHelper.CheckSignature(app.getPackageName());
        LuaHelper.CheckSignature("com.example.not.installed");
    }

    @Test
    public void base64() {
        // Each of the two characters takes three UTF-8 bytes, and six bytes encode to eight Base64
        // characters with no padding.
        assertEquals("5a6J5YWo", GameSDKProxy.getBase64("安全"));
    }
}
