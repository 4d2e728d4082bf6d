package com.velrivik.iwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;
import android.content.ComponentName;
import android.os.Looper;

import com.belnedor.sdk.LoginActivity;
import com.belnedor.sdk.center.GMcenter;
import com.belnedor.sdk.util.ApkDownloader;
import com.belnedor.sdk.util.FloatViewService;
import com.belnedor.sdk.web.WebDialogFragment;
import com.bririrex.sdk.GameSDKProxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.KeyStoreStandin;
import standin.StandinServer;

/**
 * What the host gives the app under Robolectric: the server stand-in, the key store stand-in, the
 * bound FloatViewService, a fresh process for the SDK's static state, and what reaches Lua (the
 * bridge stand-in prints it).
 */
public final class Host {
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static PrintStream console;

    private Host() {
    }

    /** Starts the game activity as the launcher would, in a fresh process. */
    public static ActivityController<AppActivity> startApp() throws Exception {
        StandinServer.start();
        KeyStoreStandin.install();
        if (console == null) {
            console = System.out;
            System.setOut(new PrintStream(new TeeStream(), true));
        }
        out.reset();
        reset(GameSDKProxy.class, "mCenter");
        reset(GMcenter.class, "instance");
        reset(ApkDownloader.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        FloatViewService service = Robolectric.setupService(FloatViewService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatViewService.class),
                service.onBind(null));
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return controller;
    }

    /** The activity that the app asked the host to start last, started. */
    public static <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Lua asks for the login; the login screen. */
    public static LoginActivity openLogin() {
        GameSDKProxy.login("{}", 0);
        idle();
        return started(LoginActivity.class);
    }

    public static View dialog(LoginActivity login) {
        return login.getFragmentManager().findFragmentByTag("login").getView();
    }

    /** Types the account and password into the login dialog and taps login. */
    public static void enter(LoginActivity login, String account, String password) {
        View dialog = dialog(login);
        ((EditText) dialog.findViewById(R.id.game_sdk_et_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.game_sdk_et_password)).setText(password);
        dialog.findViewById(R.id.game_sdk_btn_login).performClick();
    }

    /** Logs a new account in, as a player would. */
    public static void login() throws InterruptedException {
        enter(openLogin(), "player" + System.nanoTime(), "secret");
        waitFor("onLoginResult");
    }

    /** The web page the activity shows. */
    public static WebDialogFragment page(Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof WebDialogFragment) {
                return (WebDialogFragment) fragment;
            }
        }
        throw new AssertionError("no web page shown");
    }

    /** Has the page's WebViewClient see a link, as the WebView would. */
    public static boolean follow(WebDialogFragment page, String url) {
        com.tencent.smtt.sdk.WebView x5 = page.getView().findViewById(R.id.web_view);
        WebView web = (WebView) x5.getView();
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
        return handled;
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached Lua (and the server's lines) since the app started. */
    public static String lua() {
        synchronized (out) {
            return out.toString();
        }
    }

    /** Runs the main looper until the output holds the text, for at most ten seconds. */
    public static String waitFor(final String text) throws InterruptedException {
        waitUntil(() -> lua().contains(text));
        return lua();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("waited in vain; output:\n" + lua());
            }
            idle();
            Thread.sleep(20);
        }
    }

    private static final class TeeStream extends java.io.OutputStream {
        @Override
        public void write(int b) {
            synchronized (out) {
                out.write(b);
            }
            console.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            synchronized (out) {
                out.write(b, off, len);
            }
            console.write(b, off, len);
        }
    }
}
