/*
 * Covers the exit dialog and role reporting. A back press from Lua opens an alert, and the button
 * clicked decides whether Lua function 3 gets a result. Submitted role JSON reaches the server
 * only for some stateTag values.
 */
package com.velrivik.iwhd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bririrex.sdk.GameSDKProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitAndRoleTest {

    /**
     * Presses back with Lua function 3 as the target and runs the looper so the alert is shown. It
     * then clicks the given button and runs the looper again for the work that the click posts.
     */
    private static void answerExit(int button) {
        GameSDKProxy.onBackPressed("{}", 3);
        Host.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void exitOnlyWhenConfirmed() throws Exception {
        Host.startApp();
        answerExit(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Host.lua().contains("Lua function 3"));
        answerExit(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitFor("Lua function 3 <- ").contains("Lua function 3 <- {\"code\":0,"));
    }

    /**
     * Builds role JSON; stateTag is a ready-made fragment that includes its leading comma, or is
     * empty to leave the key out.
     */
    private static String role(String roleId, String stateTag) {
        return "{\"serverId\":\"s1\",\"serverName\":\"一区\",\"roleId\":\"" + roleId + "\",\"roleName\":\"勇者\","
                + "\"vipLevel\":2,\"roleLevel\":\"30\",\"userId\":\"u\",\"unionName\":\"盟\",\"createTime\":\"1700000000\","
                + "\"money\":5" + stateTag + "}";
    }

    @Test
    public void roleDataReachesTheServerForStateTags013() throws Exception {
        Host.startApp();
        Host.login();
        GameSDKProxy.submitData(role("none", ""));
        GameSDKProxy.submitData(role("two", ",\"stateTag\":2"));
        for (String tag : new String[] { "0", "1", "3" }) {
            GameSDKProxy.submitData(role("r" + tag, ",\"stateTag\":" + tag));
            String lines = Host.waitFor("roleid=r" + tag);
            // (?s) lets .* span the output's many lines, and \d+ matches the nanoTime suffix that
            // Host.login adds to the account name.
            assertTrue(lines, lines.matches("(?s).*server: role of player\\d+: \\{.*"));
        }
        String lines = Host.lua();
        for (String field : new String[] { "serverid=s1", "servername=一区", "rolename=勇者", "rolelevel=30",
                "rolectime=1700000000", "appid=1001" }) {
            assertTrue(lines, lines.contains(field));
        }
        // The roles with no stateTag and with stateTag 2 are checked only here, after the three
        // waits above have run the looper.
        assertFalse(lines.contains("roleid=none"));
        assertFalse(lines.contains("roleid=two"));
    }
}
