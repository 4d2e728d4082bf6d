/*
 * Shows the login dialog in a title-less activity and, when result code 1000 comes back, turns a
 * completed third-party login into stored SDK session state. onCreate shows a LoginDialog built
 * from GMcenter's config. onActivityResult closes the loading indicator and passes the result to
 * handleLoginResult. That method stores user and session data only for action "onComplete" with a
 * non-empty uid. In every case it then finishes the activity and asks GMcenter to check the login.
 */
package com.belnedor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;

import com.belnedor.sdk.center.GMcenter;
import com.belnedor.sdk.data.AppPrefs;
import com.belnedor.sdk.util.HashUtils;
import com.belnedor.sdk.util.LoadingDialog;
import com.belnedor.sdk.util.StringUtils;
import com.belnedor.sdk.util.Utils;
import com.belnedor.sdk.web.LoginDialog;

public class LoginActivity extends Activity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content view is set, which is why it directly follows
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LoginDialog loginDialog = new LoginDialog(true, GMcenter.getConfigInfo());
		loginDialog.show(getFragmentManager());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==1000) {
			LoadingDialog.dismissLoading();
			// 那个登录的返回结果
			handleLoginResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * 处理登录页面返回结果
	 */
	private void handleLoginResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
				String action = data.getStringExtra("action");
				String uid = data.getStringExtra("uid");
				//第三方登录没有返回uid则不能正常登录
				if ("onComplete".equals(action) && !StringUtils.isEmpty(uid)) {
					if (action.equals("onComplete")) {
						GMcenter.getInstance(LoginActivity.this).setLoginType("4");
						GMcenter.getInstance(LoginActivity.this).setUsername("wx_"+uid);
						// The password is the first 12 characters of the uid's hash and the
						// session id is the whole hash, so the same uid always produces the same
						// credentials.
						AppPrefs.setPassword(this, HashUtils.hash(uid.getBytes()).substring(0, 12));
						AppPrefs.setSessionId(this, HashUtils.hash(uid.getBytes()));
						AppPrefs.setUserId(this, "wx_"+uid.substring(0, 12));
						AppPrefs.setLoginType(this, "4");
						AppPrefs.setString(this, "wx_"+uid.substring(0, 12)+"_logintype", "4");
						AppPrefs.setThirdPartId(this, uid);
						AppPrefs.setThirdPartName(this, data.getStringExtra("name"));
						GMcenter.getInstance(LoginActivity.this).setIsLogin(1);
						Utils.E("thirdPartyLogin onComplete");
					}
				}
		}
		// Runs for every result, including a cancelled or incomplete login.
		finish();
		GMcenter.getInstance(LoginActivity.this)
		.checkLogin();
		Utils.E("thirdPartyLogin End");
	}
}
