/*
 * Builds one parameter map per server call and hands it, with a numeric request code and the
 * caller's callback, to a new ApiAsyncTask that is started at once. The methods differ only in
 * their request code and map keys. Most of them carry an "ac" action name for the shared SDK
 * endpoint, while the OAuth helpers carry standard OAuth fields instead. The static arrays pair
 * request codes with URLs and sort the codes into two lists, and no state is kept between calls.
 */
package com.belnedor.sdk.util;

import android.content.Context;

import com.belnedor.sdk.center.GMcenter;
import com.belnedor.sdk.data.RoleInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiRequests {

	/**
	 * Shared endpoint for almost every code; its query string already carries sdkversion=5.3,
	 * which getLoginKey and requestParams3 also send as a parameter.
	 */
	private static final String API_URL = "https://api.sdk.example/sdkapi.php?sdkversion=5.3";

	/**
	 * request URLs, indexed by request code
	 */
	static final String[] URLS = {
			API_URL,
			API_URL, API_URL, API_URL, API_URL,
			API_URL, API_URL, API_URL, API_URL,
			API_URL, API_URL, API_URL, API_URL,
			API_URL, API_URL, API_URL, API_URL,
			"https://api.weibo.com/oauth2/access_token",
			API_URL, API_URL, API_URL, API_URL,
			API_URL, API_URL, API_URL, API_URL,
			API_URL, API_URL, API_URL, API_URL,
			API_URL,
			"https://graph.qq.com/oauth2.0/token", "https://graph.qq.com/oauth2.0/me",
			API_URL, API_URL, API_URL, API_URL,
			API_URL, API_URL, API_URL, API_URL,
			API_URL, API_URL, API_URL, API_URL,
			API_URL, API_URL, API_URL, API_URL,
			API_URL, API_URL, API_URL, API_URL,
			API_URL, API_URL, API_URL, API_URL,
			API_URL, API_URL, API_URL, API_URL,
			API_URL,
				};

	/**
	 * Codes 0 to 17, 23 and 33; no code here also appears in getRequestCodes.
	 */
	static final int[] defaultActionCodes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 23, 33 };

	/**
	 * Codes 18 to 21, 30 to 32 and 34, with 18 listed twice; these include the two QQ slots 31 and
	 * 32, while the Weibo slot 17 sits in defaultActionCodes.
	 */
	static final int[] getRequestCodes = { 18, 21, 18, 19, 20, 30, 31, 32, 34 };

	/**
	 * 无
	 */
	static final int[] emptyCodes = {};

	/**
	 * Requests a login key under code 23. uid and params are optional: a null or empty value
	 * leaves its key out of the map rather than sending an empty field, so a call with both empty
	 * sends only ac and sdkversion.
	 */
	public static void getLoginKey(Context context, ApiAsyncTask.ApiCallback listener, String uid, String params) {
		@SuppressWarnings("unchecked")
		Map<String, String> _params = new HashMap<String, String>(4);
		_params.put("ac", "getloginkey");
		if (uid != null && !uid.equals("")) {
			_params.put("uid", uid);
		}
		if (params != null && !params.equals("")) {
			_params.put("params", params);
		}
		_params.put("sdkversion", "5.3");
		new ApiAsyncTask(context, 23, listener, _params).execute();
	}

	/**
	 * 版本检测 ac
	 */
	public static void checkVersion(Context context, ApiAsyncTask.ApiCallback listener, String appid, String coopid, String version) {
		@SuppressWarnings("unchecked")
		Map<String, String> _params = new HashMap<String, String>(4);
		// The three values are stored as given; HashMap accepts null values, so a null argument is
		// passed on as a null entry instead of being dropped as in getLoginKey.
		_params.put("ac", "version");
		_params.put("appid", appid);
		_params.put("coopid", coopid);
		_params.put("version", version);
		new ApiAsyncTask(context, 1, listener, _params).execute();
	}

	public static void getBalance(Context context, ApiAsyncTask.ApiCallback listener, String appId, String sid) {
		@SuppressWarnings("unchecked")
		Map<String, String> params = new HashMap<String, String>(3);
		// Balance query under code 30, one of getRequestCodes; the session id travels under the
		// key sessionid.
		params.put("ac", "getyue");
		params.put("appid", appId);
		params.put("sessionid", sid);
		new ApiAsyncTask(context, 30, listener, params).execute();

	}

	public static void requestParams3(Context context, ApiAsyncTask.ApiCallback listener, String params) {
		@SuppressWarnings("unchecked")
		Map<String, String> _params = new HashMap<String, String>(2);
		// The caller's pre-built params string is passed through untouched; only this method and
		// getLoginKey add sdkversion to the map.
		_params.put("params", params);
		_params.put("sdkversion", "5.3");
		new ApiAsyncTask(context, 3, listener, _params).execute();
	}

	public static void logout(Context context, ApiAsyncTask.ApiCallback listener, String username) {
		@SuppressWarnings("unchecked")
		Map<String, String> params = new HashMap<String, String>(2);
		// Code 4; the username is the only identifying field sent, with no session id.
		params.put("ac", "logout");
		params.put("username", username);
		new ApiAsyncTask(context, 4, listener, params).execute();
	}

	public static void getBarUrl(Context context, ApiAsyncTask.ApiCallback listener, String appid) {
		@SuppressWarnings("unchecked")
		Map<String, String> params = new HashMap<String, String>(2);
		params.put("ac", "barurl");
		params.put("appid", appid);
		new ApiAsyncTask(context, 5, listener, params).execute();
	}

	/**
	 * 角色信息上报ac
	 */
	public static void reportRoleInfo(Context context, ApiAsyncTask.ApiCallback listener, RoleInfo roleData, String sessionId) {
		@SuppressWarnings("unchecked")
		Map<String, String> params = new HashMap<String, String>(2);
		// Nine fields under code 6, all read from roleData, so roleData must not be null;
		// appending "" turns getAppId()'s result into a String whatever its type.
		params.put("ac", "roleinfo");

		params.put("sessionid", sessionId);
		params.put("serverid", roleData.getServerId());
		params.put("servername", roleData.getServerName());
		params.put("roleid", roleData.getRoleId());
		params.put("rolename", roleData.getRoleName());
		params.put("rolelevel", roleData.getRoleLevel());
		params.put("rolectime", roleData.getRoleCreateTime());
		params.put("appid", roleData.getAppId() + "");
		new ApiAsyncTask(context, 6, listener, params).execute();
	}

	/**
	 * 绑定账户ac
	 */
	public static void bindAccount(Context context, ApiAsyncTask.ApiCallback listener, GMcenter gMcenter, String code, String email, String countryCode) {
		@SuppressWarnings("unchecked")
		Map<String, String> params = new HashMap<String, String>(8);
		// Username and session id come from the passed GMcenter instance, but appid comes from the
		// static GMcenter.getConfigInfo(), which must return non-null here or the call throws;
		// type is always the literal "2".
		params.put("ac", "bindaccount");
		params.put("username", gMcenter.getUsername());
		params.put("code", code);
		params.put("email", email);
		params.put("countryCode", countryCode);
		params.put("sessionid", gMcenter.getSid());
		params.put("appid", GMcenter.getConfigInfo().getAppId() + "");
		params.put("type", "2");
		new ApiAsyncTask(context, 7, listener, params).execute();
	}

	/**
	 * 重置密码ac
	 */
	public static void resetPassword(Context context, ApiAsyncTask.ApiCallback listener, String code, String email, String password, String password2) {
		@SuppressWarnings("unchecked")
		Map<String, String> params = new HashMap<String, String>(5);
		// Code 11; the verification code goes under checkcode, not under code as in bindAccount,
		// and both password entries are sent unchanged.
		params.put("ac", "reset");
		params.put("checkcode", code);
		params.put("email", email);
		params.put("password", password);
		params.put("password2", password2);
		new ApiAsyncTask(context, 11, listener, params).execute();
	}

	public static void requestParams14(Context context, ApiAsyncTask.ApiCallback listener, String params) {
		@SuppressWarnings("unchecked")
		Map<String, String> _params = new HashMap<String, String>(2);
		// requestParams14, 33, 15, 10 and 16 are identical apart from the code; each sends only
		// the opaque params string, with no ac key.
		_params.put("params", params);
		new ApiAsyncTask(context, 14, listener, _params).execute();
	}

	public static void requestParams33(Context context, ApiAsyncTask.ApiCallback listener, String params) {
		@SuppressWarnings("unchecked")
		Map<String, String> _params = new HashMap<String, String>(2);
		_params.put("params", params);
		new ApiAsyncTask(context, 33, listener, _params).execute();
	}

	public static void requestParams15(Context context, ApiAsyncTask.ApiCallback listener, String params) {
		@SuppressWarnings("unchecked")
		Map<String, String> _params = new HashMap<String, String>(2);
		_params.put("params", params);
		new ApiAsyncTask(context, 15, listener, _params).execute();
	}

	public static void requestParams10(Context context, ApiAsyncTask.ApiCallback listener, String params) {
		@SuppressWarnings("unchecked")
		Map<String, String> _params = new HashMap<String, String>(2);
		_params.put("params", params);
		new ApiAsyncTask(context, 10, listener, _params).execute();
	}

	public static void requestParams16(Context context, ApiAsyncTask.ApiCallback listener, String params) {
		@SuppressWarnings("unchecked")
		Map<String, String> _params = new HashMap<String, String>(2);
		_params.put("params", params);
		new ApiAsyncTask(context, 16, listener, _params).execute();
	}

	/**
	 * OAuth token request; parameters are sent in insertion order
	 */
	public static void requestOAuthToken(Context context, ApiAsyncTask.ApiCallback listener, String client_id, String client_secret, String grant_type, String redirect_uri,
			String code) {
		@SuppressWarnings("unchecked")
		Map<String, String> _params = new LinkedHashMap<String, String>(5);
		// Resulting order is grant_type, client_id, redirect_uri, client_secret, code; code 31 is
		// the QQ token slot in URLS.
		_params.put("grant_type", grant_type);
		_params.put("client_id", client_id);
		_params.put("redirect_uri", redirect_uri);
		_params.put("client_secret", client_secret);
		_params.put("code", code);
		new ApiAsyncTask(context, 31, listener, _params).execute();

	}

	public static void requestOAuthUser(Context context, ApiAsyncTask.ApiCallback listener, String access_token) {

		Map<String, String> params = new HashMap<String, String>(2);
		// Sends only the access token, under code 32, the QQ "me" slot in URLS.
		params.put("access_token", access_token);
		new ApiAsyncTask(context, 32, listener, params).execute();

	}

	public static void requestAccessToken(Context context, ApiAsyncTask.ApiCallback listener, String client_id, String client_secret, String grant_type, String redirect_uri, String code) {
		@SuppressWarnings("unchecked")
		Map<String, String> params = new HashMap<String, String>(5);

		// Same five OAuth fields as requestOAuthToken, but in a HashMap, so their iteration order
		// is unspecified; code 17 is the Weibo token slot in URLS.
		params.put("client_id", client_id);
		params.put("client_secret", client_secret);
		params.put("grant_type", grant_type);
		params.put("redirect_uri", redirect_uri);
		params.put("code", code);

		new ApiAsyncTask(context, 17, listener, params).execute();

	}

	public static void requestAction22(Context context, ApiAsyncTask.ApiCallback listener, String ac) {
		@SuppressWarnings("unchecked")
		Map<String, String> params = new HashMap<String, String>(2);
		// The requestAction methods send only the caller-chosen ac value and differ solely by
		// code: 22, 34, 21, 18, 19 and 20.
		params.put("ac", ac);
		new ApiAsyncTask(context, 22, listener, params).execute();

	}

	public static void requestAction34(Context context, ApiAsyncTask.ApiCallback listener, String ac) {
		@SuppressWarnings("unchecked")
		Map<String, String> params = new HashMap<String, String>(2);
		params.put("ac", ac);
		new ApiAsyncTask(context, 34, listener, params).execute();

	}

	public static void requestAction21(Context context, ApiAsyncTask.ApiCallback listener, String ac) {
				@SuppressWarnings("unchecked")
				Map<String, String> params = new HashMap<String, String>(2);
		params.put("ac", ac);
		new ApiAsyncTask(context, 21, listener, params).execute();

	}

	public static void requestAction18(Context context, ApiAsyncTask.ApiCallback listener, String ac) {
				@SuppressWarnings("unchecked")
				Map<String, String> params = new HashMap<String, String>(2);
		params.put("ac", ac);
		new ApiAsyncTask(context, 18, listener, params).execute();

	}

	public static void requestAction19(Context context, ApiAsyncTask.ApiCallback listener, String ac) {
				@SuppressWarnings("unchecked")
				Map<String, String> params = new HashMap<String, String>(2);
		params.put("ac", ac);
		new ApiAsyncTask(context, 19, listener, params).execute();

	}

	public static void requestAction20(Context context, ApiAsyncTask.ApiCallback listener, String ac) {
				@SuppressWarnings("unchecked")
				Map<String, String> params = new HashMap<String, String>(2);
		params.put("ac", ac);
		new ApiAsyncTask(context, 20, listener, params).execute();

	}

}
