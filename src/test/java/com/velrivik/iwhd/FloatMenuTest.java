/*
 * Drives the floating icon that the game activity adds to its window's decor view after a login.
 * The icon is absent before login, hides on pause and shows on resume. It stores where a drag
 * leaves it, and a tap opens a menu whose items each open a web page with the current session in
 * its URL.
 */
package com.velrivik.iwhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnedor.sdk.data.AppPrefs;
import com.belnedor.sdk.web.WebDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {

    /**
     * Sends one touch event with both its times set to now and no meta state, then runs the looper
     * so anything the icon posts runs before the caller checks.
     */
    private static void touch(View icon, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        Host.idle();
    }

    @Test
    public void iconShowsAfterLoginAndOpensEachPage() throws Exception {
        ActivityController<AppActivity> game = Host.startApp();
        ViewGroup decor = (ViewGroup) game.get().getWindow().getDecorView();
        int views = decor.getChildCount();
        game.pause().resume();
        Host.idle();
        assertEquals("no icon before login", views, decor.getChildCount());
        Host.login();
        game.pause().resume();
        Host.idle();
        // The icon is taken to be the decor view's last child after the resume that follows the
        // login.
        View icon = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(View.VISIBLE, icon.getVisibility());
        game.pause();
        Host.idle();
        assertEquals(View.GONE, icon.getVisibility());
        game.resume();
        Host.idle();

        touch(icon, MotionEvent.ACTION_DOWN, 100, 100);
        touch(icon, MotionEvent.ACTION_MOVE, 150, 60);
        touch(icon, MotionEvent.ACTION_UP, 150, 60);
        // The drag moves 50 right and 40 up from (100,100), and the position it leaves in AppPrefs
        // is compared afterwards.
        assertArrayEquals(new int[] { 50, 40 }, AppPrefs.getFloatViewPosition(game.get()));

        // Item i of the menu must be pages[i] with title titles[i], so both arrays follow the
        // menu's order.
        String[] pages = { "moreapp", "paylog", "pack", "manage", "bbs" };
        String[] titles = { "更多游戏", "充值记录", "礼包", "账号管理", "社区" };
        for (int i = 0; i < pages.length; i++) {
            // A down and an up at one point with no move between them; the test relies on this tap
            // opening the menu dialog.
            touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
            touch(icon, MotionEvent.ACTION_UP, 10, 10);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            Host.idle();
            WebDialogFragment page = Host.page(game.get());
            View view = page.getView();
            assertEquals(titles[i], ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
            com.tencent.smtt.sdk.WebView x5 = view.findViewById(R.id.web_view);
            String url = shadowOf((WebView) x5.getView()).getLastLoadedUrl();
            assertTrue(url, url.startsWith("https://"));
            assertTrue(url, url.contains("&ac=" + pages[i] + "&sessionid=" + AppPrefs.getSessionId(game.get())
                    + "&appid=1001&coopid=1"));
            // Closing the page matters because Host.page returns the first WebDialogFragment it
            // finds, which would otherwise still be this page on the next pass.
            view.findViewById(R.id.iv_dismiss).performClick();
            Host.idle();
        }
    }
}
