/*
 * Exercises the login screen that starts when Lua calls login. It covers account and password
 * entry, a saved account logging in without the screen, and closing the dialog. It also covers QQ
 * and Sina links followed inside the login web page, a third-party result delivered to
 * onActivityResult, and logout from Lua and from a manage page. Each outcome is read from the
 * onLoginResult or onLogoutResult lines in Host's captured output, with code 0 for success and
 * code 1 for failure. The session id in AppPrefs ties the returned token to the login.
 */
package com.velrivik.iwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belnedor.sdk.LoginActivity;
import com.belnedor.sdk.data.AppPrefs;
import com.belnedor.sdk.util.HashUtils;
import com.belnedor.sdk.web.WebDialogFragment;
import com.bririrex.sdk.GameSDKProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Builds the token fragment expected in the Lua result from the session id that AppPrefs
     * holds, so it is meaningful only after a login.
     */
    private static String token(LoginActivity login) {
        return "\"token\":\"" + AppPrefs.getSessionId(login) + "\"";
    }

    @Test
    public void accountLogin() throws Exception {
        Host.startApp();
        LoginActivity login = Host.openLogin();
        // A nanoTime suffix means no earlier run's account is reused.
        String account = "player" + System.nanoTime();
        Host.enter(login, account, "secret");
        String lua = Host.waitFor("onLoginResult");
        assertTrue(lua, lua.contains("Lua onLoginResult <- {\"code\":0,"));
        assertTrue(lua, lua.contains(token(login)));
        assertTrue(login.isFinishing());
        // The saved password, under key "p" in preferences "abc", must not contain the typed text.
        assertFalse("password kept in the clear", login.getSharedPreferences("abc", 0).getString("p", "").contains("secret"));
    }

    @Test
    public void wrongPasswordAndEmptyFieldsStayInTheDialog() throws Exception {
        Host.startApp();
        String account = "player" + System.nanoTime();
        Host.enter(Host.openLogin(), account, "secret");
        Host.waitFor("onLoginResult");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get(); // again, to switch account
        Host.idle();
        Host.enter(login, account, "");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        Host.enter(login, account, "guess");
        final TextView message = Host.dialog(login).findViewById(R.id.game_sdk_tv_message);
        // The refusal comes back asynchronously, so the looper runs until the message view has
        // text.
        Host.waitUntil(() -> message.getText().length() > 0);
        assertEquals("wrong password", message.getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void savedAccountLogsInAgainUntilItIsRefused() throws Exception {
        Host.startApp();
        Host.login();
        // startApp clears the SDK's static fields but not the preferences, so the saved account
        // logs in again without LoginActivity being started.
        AppActivity game = Host.startApp().get(); // the game starts again, the account is saved
        GameSDKProxy.login("{}", 0);
        assertTrue(Host.waitFor("onLoginResult").contains("Lua onLoginResult <- {\"code\":0,"));
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());

        // With the saved password changed, the login is refused: Lua gets code 1 and the login
        // screen is started instead.
        AppPrefs.setPassword(game, "changed");
        Host.startApp();
        GameSDKProxy.login("{}", 0);
        assertTrue(Host.waitFor("onLoginResult").contains("Lua onLoginResult <- {\"code\":1,"));
        Host.started(LoginActivity.class);
    }

    @Test
    public void closingTheDialogFailsTheLogin() throws Exception {
        Host.startApp();
        LoginActivity login = Host.openLogin();
        Host.dialog(login).findViewById(R.id.game_sdk_btn_close).performClick();
        Host.idle();
        assertTrue(Host.waitFor("onLoginResult").contains("Lua onLoginResult <- {\"code\":1,"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void qqLogin() throws Exception {
        Host.startApp();
        LoginActivity login = Host.openLogin();
        Host.dialog(login).findViewById(R.id.game_sdk_btn_qqlogin).performClick();
        Host.idle();
        // Hands the page's WebViewClient the redirect a QQ sign-in would produce, with a nanoTime
        // code so each run sends a new code.
        Host.follow(Host.page(login), "http://api.gamesdk.example/sdkapi.php?sdkversion=5.3?ac=qqlogin?code=QQ"
                + System.nanoTime() + "&state=1");
        String lua = Host.waitFor("onLoginResult");
        assertTrue(lua, lua.contains("Lua onLoginResult <- {\"code\":0,"));
        assertTrue(lua, lua.contains(token(login)));
        assertEquals("3", AppPrefs.getLoginType(login));
    }

    @Test
    public void sinaLogin() throws Exception {
        Host.startApp();
        LoginActivity login = Host.openLogin();
        Host.dialog(login).findViewById(R.id.game_sdk_btn_sinalogin).performClick();
        Host.idle();
        Host.follow(Host.page(login), "http://api.gamesdk.example/sdkapi.php?sdkversion=5.3&code=SINA" + System.nanoTime());
        String lua = Host.waitFor("onLoginResult");
        assertTrue(lua, lua.contains("Lua onLoginResult <- {\"code\":0,"));
        assertTrue(lua, lua.contains(token(login)));
        assertTrue(AppPrefs.getUserId(login).startsWith("sina_"));
    }

    @Test
    public void thirdPartyResult() throws Exception {
        Host.startApp();
        LoginActivity login = Host.openLogin();
        Intent data = new Intent().putExtra("action", "onComplete").putExtra("uid", "wxuid0123456789")
                .putExtra("name", "Wei");
        // Delivers the result as request code 1000 with RESULT_OK; the token Lua receives must be
        // HashUtils.hash of the uid's bytes.
        shadowOf(login).callOnActivityResult(1000, Activity.RESULT_OK, data);
        String lua = Host.waitFor("onLoginResult");
        assertTrue(lua, lua.contains("\"token\":\"" + HashUtils.hash("wxuid0123456789".getBytes()) + "\""));
    }

    @Test
    public void logoutFromLuaAndFromAPage() throws Exception {
        AppActivity game = Host.startApp().get();
        Host.login();
        GameSDKProxy.logout("{}", 0);
        assertTrue(Host.waitFor("onLogoutResult").contains("Lua onLogoutResult <- {\"code\":0,"));
        assertEquals("", AppPrefs.getSessionId(game));

        // A manage page is opened directly on the game activity; following its op=logout link
        // reports a second logout.
        WebDialogFragment page = new WebDialogFragment();
        page.setPageType("manage", null);
        page.showIn(game.getFragmentManager());
        Host.idle();
        Host.follow(page, "http://api.gamesdk.example/sdkapi.php?sdkversion=5.3&ac=manage&op=logout");
        // The text ends one output line with a result carrying this message and starts the next
        // line, so another Lua onLogoutResult line must follow that result directly.
        Host.waitFor("onLogoutResult <- {\"code\":0,\"msg\":\"游戏完全退出\"}\nLua onLogoutResult");
    }
}
