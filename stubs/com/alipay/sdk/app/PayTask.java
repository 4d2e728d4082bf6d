package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay billing SDK: no payment is made, every order answers unpaid
 * (resultStatus 6001) unless a test sets another status.
 */
public class PayTask {
    private static String status = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only. */
    public static void setStatus(String resultStatus) {
        status = resultStatus;
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={" + status + "};memo={unpaid};result={}";
    }
}
