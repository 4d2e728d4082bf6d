/*
 * Follows links inside a moreapp web page shown on the game activity and checks what each kind of
 * link makes the app do. An .apk link starts a download that installs after a successful
 * completion broadcast but not after a failed one. Tel and app-scheme links start other
 * activities, and a payment page is loaded with a Referer header. The back button and an op=close
 * link either navigate the page or close it.
 */
package com.velrivik.iwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import com.belnedor.sdk.web.WebDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebLinksTest {

    private static WebDialogFragment openPage(AppActivity game) {
        WebDialogFragment page = new WebDialogFragment();
        page.setPageType("moreapp", null);
        page.showIn(game.getFragmentManager());
        Host.idle();
        return page;
    }

    /**
     * The page's web view wraps a plain android.webkit.WebView, whose Robolectric shadow records
     * loads, headers and history.
     */
    private static WebView web(WebDialogFragment page) {
        com.tencent.smtt.sdk.WebView x5 = page.getView().findViewById(R.id.web_view);
        return (WebView) x5.getView();
    }

    /**
     * Takes the next started intent off Robolectric's queue, so each call sees a different intent,
     * or null when none is left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void apkIsDownloadedAndInstalled() throws Exception {
        AppActivity game = Host.startApp().get();
        Application app = RuntimeEnvironment.getApplication();
        WebDialogFragment page = openPage(game);
        // true means the page's WebViewClient handled the link itself instead of loading it.
        assertTrue(Host.follow(page, "http://dl.example/games/hero.apk"));
        assertEquals("正在下载 hero.apk", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloads);
        assertEquals(1, shadow.getRequestCount());
        Cursor downloaded = downloads.query(new DownloadManager.Query());
        downloaded.moveToFirst();
        long id = downloaded.getLong(downloaded.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
        // The same completion broadcast for this id is sent twice below; only the status set on
        // the request changes between the two sends.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        request.setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(complete);
        Host.idle();
        assertNull("a failed download installs nothing", nextStarted());
        assertEquals("no success toast", "正在下载 hero.apk", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isAdded());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(complete);
        Host.idle();
        // After a successful download, the page is removed and an install intent is started for
        // the saved file.
        assertFalse(page.isAdded());
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("hero.apk"));
    }

    @Test
    public void appLinksStartTheirApps() throws Exception {
        AppActivity game = Host.startApp().get();
        WebDialogFragment page = openPage(game);
        Host.follow(page, "tel:10086");
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        for (String url : new String[] { "weixin://wap/pay?prepayid=1", "alipays://platformapi/startapp?appId=1",
                "mqqwpa://im/chat?chat_type=wpa&uin=10000" }) {
            assertTrue(Host.follow(page, url));
            assertEquals(url, nextStarted().getDataString());
        }
        Host.follow(page, "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1");
        // The payment page is loaded with this Referer, read from the last extra headers the
        // shadow recorded.
        assertEquals("http://gamesdk.example", shadowOf(web(page)).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void backAndClose() throws Exception {
        AppActivity game = Host.startApp().get();
        WebDialogFragment page = openPage(game);
        String next = "http://api.gamesdk.example/sdkapi.php?sdkversion=5.3&ac=moreapp&page=2";
        Host.follow(page, next);
        // The shadow's history is filled by hand with the first loaded URL and the next link, so
        // the back button has an earlier entry to return to.
        shadowOf(web(page)).pushEntryToHistory(shadowOf(web(page)).getLastLoadedUrl());
        shadowOf(web(page)).pushEntryToHistory(next);
        page.getView().findViewById(R.id.fl_back).performClick();
        Host.idle();
        assertTrue(page.getDialog().isShowing());
        assertTrue(shadowOf(web(page)).getGoBackInvocations() > 0);

        Host.follow(page, "http://api.gamesdk.example/sdkapi.php?sdkversion=5.3&op=close");
        assertFalse(page.isAdded());

        WebDialogFragment second = openPage(game);
        // A freshly opened page has no history to go back through, so back closes it.
        second.getView().findViewById(R.id.fl_back).performClick();
        Host.idle();
        assertFalse(second.isAdded());
    }
}
