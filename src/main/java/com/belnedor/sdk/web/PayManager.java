/*
 * Sends a payment order as request code 2 through ApiAsyncTask, with the current PayActivity as
 * both context and callback. The session id comes from AppPrefs and the app id from GMcenter's
 * loaded settings, so GMcenter.onCreate must run first.
 */
package com.belnedor.sdk.web;

import com.belnedor.sdk.PayActivity;
import com.belnedor.sdk.center.GMcenter;
import com.belnedor.sdk.data.AppPrefs;
import com.belnedor.sdk.util.ApiAsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付流程：向服务器下单（code 2），结果交给 PayActivity
 */
public class PayManager {
	private static PayManager instance;
	private PayActivity activity;

	public static PayManager getInstance(PayActivity activity) {
		if (instance == null) {
			instance = new PayManager();
		}
		// The activity is replaced on every call, so pay uses whichever activity was passed last.
		instance.activity = activity;
		return instance;
	}

	public void pay(String type, int isUseBalance, float amount, String productName, String serverId,
			String charId, String cpOrderId, String callbackInfo) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("ac", type);
			params.put("sessionid", AppPrefs.getSessionId(activity));
			params.put("appid", GMcenter.getConfigInfo().getAppId() + "");
			params.put("useyue", isUseBalance + "");
			params.put("amount", amount + "");
			// Free-text values are URL-encoded here because ApiAsyncTask joins them raw; a null
			// value would throw from URLEncoder.encode.
			params.put("productname", URLEncoder.encode(productName, "UTF-8"));
			params.put("serverid", URLEncoder.encode(serverId, "UTF-8"));
			params.put("charid", URLEncoder.encode(charId, "UTF-8"));
			params.put("cporderid", URLEncoder.encode(cpOrderId, "UTF-8"));
			params.put("callbackinfo", URLEncoder.encode(callbackInfo, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		new ApiAsyncTask(activity, 2, activity, params).execute();
	}

	public void onShow() {
	}

	public void onHide() {
	}
}
