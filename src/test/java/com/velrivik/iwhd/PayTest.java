/*
 * Tests the payment screen that GameSDKProxy.pay starts for Lua function 9. It checks what the
 * screen shows for an order, the result Lua gets when a payment fails, succeeds or is left, the
 * hint shown without a login, and the loading dialog. PayTask.setStatus decides the payment
 * outcome, so a test that needs success sets it before paying, and the status is reset after every
 * test.
 */
package com.velrivik.iwhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.belnedor.sdk.PayActivity;
import com.belnedor.sdk.util.LoadingDialog;
import com.bririrex.sdk.GameSDKProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The amount 648 is shown as 6.48元, so the screen divides it by 100.
     */
    private static final String ORDER = "{\"productName\":\"元宝\",\"productId\":\"p60\",\"serverId\":\"s1\","
            + "\"serverName\":\"一区\",\"roleId\":\"r1\",\"roleName\":\"勇者\",\"vipLevel\":\"1\",\"roleLevel\":3,"
            + "\"unionName\":\"u\",\"amount\":648,\"currency\":1,\"notifyUrl\":\"http://n\",\"extInfo\":\"x\"}";

    @After
    public void unpaid() {
        // Puts the failing status back so that a test which set 9000 does not leave the next test
        // paying successfully.
        PayTask.setStatus("6001");
    }

    private static PayActivity openPay() throws Exception {
        Host.startApp();
        Host.login();
        GameSDKProxy.pay(ORDER, 9);
        Host.idle();
        PayActivity pay = Host.started(PayActivity.class);
        TextView balance = pay.findViewById(R.id.game_sdk_tv_yue);
        // The balance arrives after the screen opens, so the screen is returned only once that
        // text is filled in.
        Host.waitUntil(() -> balance.getText().length() > 0);
        return pay;
    }

    private static String text(PayActivity pay, int id) {
        return ((TextView) pay.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidOrderFailsThePay() throws Exception {
        PayActivity pay = openPay();
        assertEquals("元宝", text(pay, R.id.game_sdk_tv_goodsName));
        assertEquals("6.48元", text(pay, R.id.game_sdk_tv_rmb));
        assertTrue(text(pay, R.id.game_sdk_tv_user).startsWith("player"));
        assertEquals("0.0元", text(pay, R.id.game_sdk_tv_yue));
        // With a zero balance, the amount to pay equals the full price of 6.48.
        assertEquals("6.48元", text(pay, R.id.game_sdk_tv_paymoney));
        pay.findViewById(R.id.game_sdk_btn_pay).performClick();
        assertTrue(Host.waitFor("Lua function 9 <- ").contains("Lua function 9 <- {\"code\":1,"));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidOrderSucceeds() throws Exception {
        PayTask.setStatus("9000");
        PayActivity pay = openPay();
        pay.findViewById(R.id.game_sdk_btn_pay).performClick();
        assertTrue(Host.waitFor("Lua function 9 <- ").contains("Lua function 9 <- {\"code\":0,"));
    }

    @Test
    public void backLeavesThePay() throws Exception {
        PayActivity pay = openPay();
        pay.findViewById(R.id.game_sdk_btn_back).performClick();
        assertTrue(Host.waitFor("Lua function 9 <- ").contains("Lua function 9 <- {\"code\":1,"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payWithoutLoginHints() throws Exception {
        Host.startApp();
        GameSDKProxy.pay(ORDER, 9);
        Host.idle();
        // The pay screen still opens without a login, and the hint appears as a toast.
        Host.started(PayActivity.class);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingDialog() throws Exception {
        AppActivity game = Host.startApp().get();
        LoadingDialog.showLoading(game, "");
        Host.idle();
        Dialog first = ShadowDialog.getLatestDialog();
        LoadingDialog.showLoading(game, ""); // shown again: the first one goes
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertTrue(dialog.isShowing());
        assertEquals("加载中…", ((TextView) dialog.findViewById(R.id.game_sdk_loading_title)).getText().toString());
        // dismissLoading takes no dialog argument, so it has to close the dialog that was shown
        // last.
        LoadingDialog.dismissLoading();
        Host.idle();
        assertFalse(dialog.isShowing());
    }
}
