/*
 * Login dialog hosted by an SDK activity: the account button sends the credentials through
 * GMcenter.requestLogin with this fragment as callback and login type "1", while the QQ and Sina
 * buttons open web pages. A successful reply saves the account, password and session, marks
 * GMcenter logged in, closes the dialog and its activity, then calls checkLogin so the login
 * listener hears success. Cancelling also finishes the activity and reports a cancel.
 */
package com.belnedor.sdk.web;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.belnedor.sdk.center.GMcenter;
import com.belnedor.sdk.center.ResourceUtil;
import com.belnedor.sdk.data.AppPrefs;
import com.belnedor.sdk.data.ConfigInfo;
import com.belnedor.sdk.util.ApiAsyncTask;
import com.belnedor.sdk.util.StringUtils;
import com.belnedor.sdk.util.ToastUtil;

import org.json.JSONObject;

/**
 * 登录框：账号密码登录，QQ、新浪登录
 */
public class LoginDialog extends DialogFragment implements ApiAsyncTask.ApiCallback {
	/**
	 * Drives both setCancelable and the close button, so a non-closeable dialog cannot be
	 * dismissed by back, outside touch or the close button.
	 */
	private final boolean closeable;
	/**
	 * Set in onCreateView; the request callbacks use it, so they depend on the view having been
	 * created.
	 */
	private Context context;
	private EditText accountView;
	private EditText passwordView;
	private TextView messageView;
	private String account;
	private String password;

	/**
	 * @param closeable  玩家能否关闭登录框
	 * @param configInfo SDK 参数（登录请求由 GMcenter 带上）
	 */
	public LoginDialog(boolean closeable, ConfigInfo configInfo) {
		this.closeable = closeable;
	}

	public void show(FragmentManager fragmentManager) {
		show(fragmentManager, "login");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(closeable);
		View rootView = inflater.inflate(ResourceUtil.getLayout(context, "game_sdk_dialog_login"), container, false);
		accountView = rootView.findViewById(ResourceUtil.getId(context, "game_sdk_et_account"));
		passwordView = rootView.findViewById(ResourceUtil.getId(context, "game_sdk_et_password"));
		messageView = rootView.findViewById(ResourceUtil.getId(context, "game_sdk_tv_message"));
		View close = rootView.findViewById(ResourceUtil.getId(context, "game_sdk_btn_close"));
		close.setVisibility(closeable ? View.VISIBLE : View.GONE);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel, unlike dismiss, runs onCancel, which finishes the activity and reports
				// the cancel.
				getDialog().cancel();
			}
		});
		rootView.findViewById(ResourceUtil.getId(context, "game_sdk_btn_login")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						login();
					}
				});
		rootView.findViewById(ResourceUtil.getId(context, "game_sdk_btn_qqlogin")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPage("qqlogin");
					}
				});
		rootView.findViewById(ResourceUtil.getId(context, "game_sdk_btn_sinalogin")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openPage("sinalogin");
					}
				});
		return rootView;
	}

	private void openPage(String pageType) {
		WebDialogFragment page = new WebDialogFragment();
		page.setPageType(pageType, null);
		page.showIn(getActivity().getFragmentManager());
	}

	private void login() {
		// The account is trimmed but the password is kept exactly as typed.
		account = accountView.getText().toString().trim();
		password = passwordView.getText().toString();
		if (StringUtils.isEmpty(account) || StringUtils.isEmpty(password)) {
			ToastUtil.show(context, ResourceUtil.getString(context, "game_sdk_hint_empty_account"));
			return;
		}
		// Clears any earlier error before the new request.
		messageView.setText("");
		GMcenter.getInstance(context).requestLogin(this, account, password, "1");
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getActivity().finish();
		GMcenter.getInstance(context).getLoginListener().logcancelSuccessed("1");
	}

	@Override
	public void onSuccess(int requestCode, Object result) {
		JSONObject reply = GMcenter.reply(result);
		if (reply.optInt("code") != 1) {
			// A failed reply shows the server's "info" text, or the network-error string when that
			// key is absent.
			messageView.setText(reply.optString("info", ResourceUtil.getString(context, "game_sdk_win_tool_networkerr")));
			return;
		}
		AppPrefs.setUserId(context, account);
		AppPrefs.setPassword(context, password);
		AppPrefs.setSessionId(context, reply.optString("sessionid"));
		AppPrefs.setLoginType(context, "1");
		GMcenter center = GMcenter.getInstance(context);
		center.setUsername(account);
		// isLogin must be 1 before checkLogin so it takes its fast path and reports success
		// instead of starting another login.
		center.setIsLogin(1);
		dismiss();
		getActivity().finish();
		center.checkLogin();
	}

	@Override
	public void onError(int requestCode, int reason) {
		// Every transport or HTTP failure shows the same network-error text; reason is not
		// displayed.
		messageView.setText(ResourceUtil.getString(context, "game_sdk_win_tool_networkerr"));
	}
}
