/*
 * Calls 23 ApiRequests methods once each against the server that Host.startApp starts, all sharing
 * one callback, and checks that every call answers and that some answers carry the expected text
 * or status. The callback files each answer under its request code, so the wait ends only once 23
 * distinct codes have come back. A method that never calls back, or two methods that report the
 * same code, leave the count short, and Host.waitUntil then fails after ten seconds.
 */
package com.velrivik.iwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belnedor.sdk.center.GMcenter;
import com.belnedor.sdk.data.RoleInfo;
import com.belnedor.sdk.util.ApiAsyncTask;
import com.belnedor.sdk.util.ApiRequests;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {

    @Test
    public void everyRequestComesBackToItsCallback() throws Exception {
        Host.startApp();
        // Callbacks write to this map while the wait condition reads it on the test thread;
        // ConcurrentHashMap keeps those reads consistent whichever thread the callbacks run on.
        final Map<Integer, Object> answers = new ConcurrentHashMap<Integer, Object>();
        ApiAsyncTask.ApiCallback callback = new ApiAsyncTask.ApiCallback() {
            @Override
            public void onSuccess(int requestCode, Object result) {
                answers.put(requestCode, result);
            }

            @Override
            public void onError(int requestCode, int reason) {
                // Errors go into the same map as the boxed Integer reason, so a failed request
                // still counts toward the 23.
                answers.put(requestCode, reason);
            }
        };
        Context c = RuntimeEnvironment.getApplication();
        ApiRequests.getLoginKey(c, callback, "api_user", "%7B%22password%22%3A%22pw%22%2C%22logintype%22%3A%221%22%7D");
        ApiRequests.checkVersion(c, callback, "1001", "1", "1.0");
        ApiRequests.getBalance(c, callback, "1001", "no-session");
        ApiRequests.requestParams3(c, callback, "x");
        ApiRequests.logout(c, callback, "api_user");
        ApiRequests.getBarUrl(c, callback, "1001");
        ApiRequests.reportRoleInfo(c, callback, new RoleInfo("1", "s1", "r1", "n1", "2", "0", 1001), "no-session");
        ApiRequests.bindAccount(c, callback, GMcenter.getInstance(c), "c", "e", "86");
        ApiRequests.resetPassword(c, callback, "c", "e", "p", "p");
        ApiRequests.requestParams14(c, callback, "x");
        ApiRequests.requestParams33(c, callback, "x");
        ApiRequests.requestParams15(c, callback, "x");
        ApiRequests.requestParams10(c, callback, "x");
        ApiRequests.requestParams16(c, callback, "x");
        ApiRequests.requestOAuthToken(c, callback, "101000001", "key", "authorization_code", "r", "qqcode");
        ApiRequests.requestOAuthUser(c, callback, "unknown-token");
        ApiRequests.requestAccessToken(c, callback, "2000000001", "secret", "authorization_code", "r", "sinacode");
        ApiRequests.requestAction22(c, callback, "a22");
        ApiRequests.requestAction34(c, callback, "a34");
        ApiRequests.requestAction21(c, callback, "a21");
        ApiRequests.requestAction18(c, callback, "a18");
        ApiRequests.requestAction19(c, callback, "a19");
        ApiRequests.requestAction20(c, callback, "a20");
        Host.waitUntil(() -> answers.size() == 23);
        assertEquals(23, answers.size());
        // Each key below is the code that one particular method reports, so answers are picked by
        // that code, not by the order of the calls above.
        assertTrue(answers.get(23).toString().contains("\"sessionid\""));
        assertTrue(answers.get(1).toString().contains("unknown action version"));
        assertTrue(answers.get(30).toString().contains("not logged in"));
        assertTrue(answers.get(31).toString().startsWith("access_token="));
        // Here assertEquals compares Object with Object, so the stored answer must be the Integer
        // 400, such as an onError reason, and not the text "400".
        assertEquals(400, answers.get(32)); // a token the server never gave
        assertTrue(answers.get(17).toString().contains("\"uid\""));
        assertTrue(answers.get(34).toString().contains("unknown action a34"));
    }
}
