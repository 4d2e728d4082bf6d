/*
 * Runs one request per task: doInBackground joins the params into a query, sends it to
 * ApiRequests.URLS[code] with 15-second timeouts, and returns the UTF-8 body or null. reason
 * records why a null came back, and onPostExecute routes the outcome to onSuccess or onError on
 * the UI thread.
 */
package com.belnedor.sdk.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 请求服务器：ApiRequests.URLS[code]，getRequestCodes 中的请求为 GET，其他为表单 POST。
 * 结果在UI线程返回给 ApiCallback。
 */
public class ApiAsyncTask extends AsyncTask<Void, Void, Object> {

	/** 无法连接 */
	private static final int ERROR_CONNECTION = -1;

	public interface ApiCallback {
		void onSuccess(int requestCode, Object result);

		void onError(int requestCode, int reason);
	}

	private final int code;
	private final ApiCallback callback;
	private final Map<String, String> params;
	/**
	 * Holds -1 for connection failures, or the HTTP status when it is not 200; it is read only
	 * when the result is null.
	 */
	private int reason = ERROR_CONNECTION;

	public ApiAsyncTask(Context context, int code, ApiCallback callback, Map<String, String> params) {
		this.code = code;
		this.callback = callback;
		this.params = params;
	}

	private boolean isGet() {
		for (int c : ApiRequests.getRequestCodes) {
			if (c == code) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Object doInBackground(Void... voids) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Values are appended without encoding, so callers must URL-encode them; {a=1, b=2}
			// gives a=1&b=2 in map iteration order.
			query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		String url = ApiRequests.URLS[code];
		boolean get = isGet();
		HttpURLConnection conn = null;
		try {
			if (get) {
				// A URL that already carries a query gets '&' instead of a second '?'.
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (!get) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// POST sends the same query text as the form body.
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			reason = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, returns null and leaves that
			// status in reason for onError.
			if (reason != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			Utils.E("request " + code + " failed: " + e);
			// Reset to -1 because reason may already hold 200 when reading the body fails.
			reason = ERROR_CONNECTION;
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result != null) {
			callback.onSuccess(code, result);
		} else {
			callback.onError(code, reason);
		}
	}
}
