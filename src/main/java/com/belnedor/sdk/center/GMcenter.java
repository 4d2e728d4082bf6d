/*
 * Central SDK entry point kept as one process-wide instance: onCreate loads the manifest settings,
 * reports to the init listener and binds the floating-window service, and later calls for login,
 * payment and role reports need those settings loaded. Login and logout go through ApiRequests
 * with this object as callback. onSuccess and onError turn request codes 23 and 4 into login
 * listener calls while keeping the isLogin flag and the stored session id in step. The settings
 * and pay listener are static so other SDK classes can read them without an instance.
 */
package com.belnedor.sdk.center;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belnedor.sdk.LoginActivity;
import com.belnedor.sdk.PayActivity;
import com.belnedor.sdk.data.AppPrefs;
import com.belnedor.sdk.data.ConfigInfo;
import com.belnedor.sdk.data.RoleInfo;
import com.belnedor.sdk.listener.ExitGameListener;
import com.belnedor.sdk.listener.InitListener;
import com.belnedor.sdk.listener.LoginListener;
import com.belnedor.sdk.listener.PayListener;
import com.belnedor.sdk.util.ApiAsyncTask;
import com.belnedor.sdk.util.ApiRequests;
import com.belnedor.sdk.util.FloatViewService;
import com.belnedor.sdk.util.StringUtils;
import com.belnedor.sdk.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 中心：初始化、登录、支付、退出、角色上报和悬浮窗
 */
public class GMcenter implements ApiAsyncTask.ApiCallback {
	private static GMcenter instance;
	/**
	 * Null until onCreate loads it; requestLogin, pay and submitRoleInfo dereference it.
	 */
	private static ConfigInfo configInfo;
	/**
	 * Replaced by each pay call and kept reachable through getPayListener after that method
	 * returns.
	 */
	private static PayListener payListener;

	private Context context;
	private LoginListener loginListener;
	private InitListener initListener;
	private ExitGameListener exitGameListener;
	private String loginType;
	private String username;
	/**
	 * 1 after a successful login reply, 0 before login and after logout; gates the floating view
	 * and checkLogin's fast path.
	 */
	private int isLogin = 0;
	private FloatViewService floatService;
	private Activity floatActivity;

	/**
	 * floatActivity must be set before binding, because the service is initialized with it as soon
	 * as the connection is delivered.
	 */
	private final ServiceConnection floatConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			floatService = ((FloatViewService.LocalBinder) binder).getService();
			floatService.init(floatActivity);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			floatService = null;
		}
	};

	private GMcenter(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static GMcenter getInstance(Context context) {
		if (instance == null) {
			instance = new GMcenter(context);
		}
		return instance;
	}

	public static ConfigInfo getConfigInfo() {
		return configInfo;
	}

	public static PayListener getPayListener() {
		return payListener;
	}

	public LoginListener getLoginListener() {
		return loginListener;
	}

	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}

	public void setInitListener(InitListener initListener) {
		this.initListener = initListener;
	}

	public void setExitGameListener(ExitGameListener exitGameListener) {
		this.exitGameListener = exitGameListener;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return 当前用户名，没有时为保存的用户
	 */
	public String getUsername() {
		return StringUtils.isEmpty(username) ? AppPrefs.getUserId(context) : username;
	}

	public void setIsLogin(int isLogin) {
		this.isLogin = isLogin;
	}

	public String getSid() {
		return AppPrefs.getSessionId(context);
	}

	/**
	 * 读取配置，绑定悬浮窗服务
	 */
	public void onCreate(Activity activity) {
		context = activity.getApplicationContext();
		configInfo = ConfigInfo.load(activity);
		if (configInfo == null) {
			// initListener must be set before onCreate, since both branches call it; a null config
			// still goes on to bind the service.
			initListener.onFailure(1, "missing SDK settings");
		} else {
			initListener.onSuccess(0);
		}
		floatActivity = activity;
		// The service arrives asynchronously in floatConnection, so floatService stays null until
		// then.
		context.bindService(new Intent(activity, FloatViewService.class), floatConnection, Context.BIND_AUTO_CREATE);
	}

	public void onStart(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onRestart(Activity activity) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void onDestroy(Activity activity) {
		// If the service has not connected yet, nothing is destroyed or unbound here.
		if (floatService != null) {
			floatService.destroyFloat(activity);
			context.unbindService(floatConnection);
			floatService = null;
		}
	}

	/**
	 * 悬浮窗只在登录后显示
	 */
	public void showFloatingView(Activity activity) {
		if (floatService != null && isLogin == 1) {
			floatService.showFloat(activity);
		}
	}

	public void hideFloatingView(Activity activity) {
		if (floatService != null) {
			floatService.hideFloat(activity);
		}
	}

	/**
	 * 已登录直接返回；有保存的账号时自动登录；否则打开登录页面
	 */
	public void checkLogin() {
		// Already logged in: success is reported again without a request; loginListener must be
		// set before this.
		if (isLogin == 1) {
			loginListener.loginSuccessed("1");
			return;
		}
		String user = getUsername();
		String password = AppPrefs.getPassword(context);
		// Auto-login needs a user name, a saved password and the auto-login flag; missing any one
		// opens the login screen instead.
		if (StringUtils.isEmpty(user) || StringUtils.isEmpty(password) || !AppPrefs.isAutoLogin(context)) {
			showLogin();
			return;
		}
		// Reuses the saved login type, and passes this object as callback so the reply lands in
		// onSuccess under code 23.
		requestLogin(this, user, password, AppPrefs.getLoginType(context));
	}

	/**
	 * 登录请求，结果（code 23）交给 callback
	 */
	public void requestLogin(ApiAsyncTask.ApiCallback callback, String user, String password, String loginType) {
		try {
			// The credentials, login type, app id and coop id travel as one JSON object,
			// URL-encoded with UTF-8 into a single argument.
			JSONObject params = new JSONObject();
			params.put("password", password);
			params.put("logintype", loginType);
			params.put("appid", configInfo.getAppId());
			params.put("coopid", configInfo.getCoopId());
			ApiRequests.getLoginKey(context, callback, user, URLEncoder.encode(params.toString(), "UTF-8"));
		} catch (JSONException | UnsupportedEncodingException e) {
			// Encoding errors are only logged, so no listener call happens for this attempt.
			Utils.E("login params: " + e);
		}
	}

	private void showLogin() {
		// NEW_TASK is needed because the stored context is an application context, not an
		// activity.
		context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void logout() {
		ApiRequests.logout(context, this, getUsername());
	}

	public void pay(Activity activity, float amount, String productName, String serverId, String roleId,
			String cpOrderId, String extInfo, PayListener listener) {
		payListener = listener;
		Intent intent = new Intent(activity, PayActivity.class);
		intent.putExtra("rmb", amount);
		intent.putExtra("productname", productName);
		intent.putExtra("serverid", serverId);
		intent.putExtra("charId", roleId);
		intent.putExtra("cporderid", cpOrderId);
		intent.putExtra("callbackInfo", extInfo);
		intent.putExtra("appid", configInfo.getAppId());
		activity.startActivity(intent);
	}

	public void exitDialog(Activity activity) {
		// Not cancelable, so the player must pick confirm (onSuccess) or cancel (onCancel);
		// exitGameListener must be set first.
		new AlertDialog.Builder(activity)
				.setTitle(ResourceUtil.getString(activity, "game_sdk_exit_title"))
				.setMessage(ResourceUtil.getString(activity, "game_sdk_exit_message"))
				.setPositiveButton(ResourceUtil.getString(activity, "game_sdk_win_alert_sure"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								exitGameListener.onSuccess();
							}
						})
				.setNegativeButton(ResourceUtil.getString(activity, "game_sdk_win_alert_cancel"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								exitGameListener.onCancel();
							}
						})
				.setCancelable(false).show();
	}

	public void submitRoleInfo(String serverId, String serverName, String roleId, String roleName,
			String roleLevel, String createTime) {
		RoleInfo roleInfo = new RoleInfo(serverId, serverName, roleId, roleName, roleLevel, createTime,
				configInfo.getAppId());
		// Replies reach this object's callbacks, where only the login and logout codes lead to
		// listener calls.
		ApiRequests.reportRoleInfo(context, this, roleInfo, getSid());
	}

	/**
	 * 服务器的json回复，{"code":1,...} 为成功
	 */
	public static JSONObject reply(Object result) {
		try {
			// Any reply that is not a JSON object yields an empty object, whose optInt("code") is
			// 0 and so counts as failure.
			return new JSONObject(result.toString());
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	@Override
	public void onSuccess(int requestCode, Object result) {
		switch (requestCode) {
		case 23:// 登录
			JSONObject login = reply(result);
			if (login.optInt("code") == 1) {
				// Success stores the new session id and sets isLogin before notifying, so listener
				// code already sees a logged-in state.
				AppPrefs.setSessionId(context, login.optString("sessionid"));
				isLogin = 1;
				loginListener.loginSuccessed("1");
			} else {
				loginListener.loginSuccessed("0");
				// A failed login reports "0" and then falls back to the login screen.
				showLogin();
			}
			break;
		case 4:// 注销
			if (reply(result).optInt("code") == 1) {
				// Only the session id is cleared here; the saved account and password are left for
				// the next checkLogin.
				AppPrefs.clearSessionId(context);
				isLogin = 0;
				loginListener.logoutSuccessed("1");
			} else {
				loginListener.logoutSuccessed("0");
			}
			break;
		default:
			Utils.E("request " + requestCode + ": " + result);
			break;
		}
	}

	@Override
	public void onError(int requestCode, int reason) {
		Utils.E("request " + requestCode + " error " + reason);
		// Transport or HTTP failures report "0" for login and logout; other request codes are only
		// logged.
		if (requestCode == 23) {
			loginListener.loginSuccessed("0");
		} else if (requestCode == 4) {
			loginListener.logoutSuccessed("0");
		}
	}
}
