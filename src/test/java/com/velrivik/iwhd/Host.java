package com.velrivik.iwhd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.belnedor.sdk.center.GMcenter;
import com.belnedor.sdk.util.FloatViewService;
import com.bririrex.sdk.GameSDKProxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandinServer;

/**
 * What the host gives the app under Robolectric: the server stand-in, the bound FloatViewService,
 * a fresh process for the SDK's static state, and what reaches Lua (the bridge stand-in prints it).
 */
public final class Host {
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static PrintStream console;

    private Host() {
    }

    /** Starts the game activity as the launcher would, in a fresh process. */
    public static ActivityController<AppActivity> startApp() throws Exception {
        StandinServer.start();
        if (console == null) {
            console = System.out;
            System.setOut(new PrintStream(new TeeStream(), true));
        }
        out.reset();
        reset(GameSDKProxy.class, "mCenter");
        reset(GMcenter.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        FloatViewService service = Robolectric.setupService(FloatViewService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatViewService.class),
                service.onBind(null));
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return controller;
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
    public static String waitFor(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!lua().contains(text)) {
            if (System.currentTimeMillis() > deadline) {
                fail("no \"" + text + "\" in:\n" + lua());
            }
            idle();
            Thread.sleep(20);
        }
        return lua();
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
