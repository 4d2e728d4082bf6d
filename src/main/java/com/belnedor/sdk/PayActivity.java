/*
 * Shows a purchase screen for an item passed in the launching Intent, fetches the user's balance
 * and lets the user pay, optionally using that balance. initViews reads the item extras, wires the
 * buttons and sends a balance request (id 30) when a session id is stored. Network replies reach
 * onSuccess and onError, which post codes to the handler so the views update there. The pay button
 * hands everything to PayManager. When an order request (id 2) succeeds, startPay builds and
 * RSA-signs an Alipay order string, runs PayTask on a worker thread and reports the result through
 * the same handler.
 */
package com.belnedor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.belnedor.sdk.alipay.PayResult;
import com.belnedor.sdk.alipay.SignUtils;
import com.belnedor.sdk.center.GMcenter;
import com.belnedor.sdk.center.ResourceUtil;
import com.belnedor.sdk.listener.PayListener;
import com.belnedor.sdk.util.ApiAsyncTask;
import com.belnedor.sdk.util.ApiRequests;
import com.belnedor.sdk.util.LoadingDialog;
import com.belnedor.sdk.util.ToastUtil;
import com.belnedor.sdk.util.Utils;
import com.belnedor.sdk.web.PayManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity implements ApiAsyncTask.ApiCallback {
	/**
	 * Static handle that other code uses to reach the live activity; onDestroy clears it only if
	 * it still points to that instance.
	 */
	public static PayActivity _instance = null;// 当前activity的实例，为了静态调用其他功能

	private TextView goodsNameView;// 商品名，
	private TextView rmbView;// 人民币
	private TextView priceLabelView;
	private TextView userView;
	private TextView accountLabelView;
	private TextView productView;

	private TextView goodsNameLabelView;
	private TextView payMoneyLabelView;
	private TextView payMoneyView;
	private TextView balanceView;
	private TextView balanceLabelView;
	private Button backButton;
	private Button payButton;
	private CheckBox useBalanceCheckBox;// b币使用
	/**
	 * Set from the "money" field of a successful balance reply; stays 0 until one arrives.
	 */
	private float balance;// B币余额
	/**
	 * Price read from the "rmb" extra; it defaults to 1 when the extra is missing.
	 */
	private float amount;// 支付金额
	private String serverId;// 服务器id
	private String charId;// 角色id
	private String cpOrderId;// CP订单号
	private String productName;// 商品名
	private String callbackInfo;// 回调信息
	private RelativeLayout imageLayout;
	private GMcenter gmCenter;

	private PayManager payManager;// 支付流程管理类
	public static final String PARTNER = "XXXXX";
	public static final String SELLER = "XXXX@seller.example";

	/**
	 * Prevents a second balance request while one is outstanding; onSuccess and onError both reset
	 * it for request 30.
	 */
	private boolean balanceRequested = false;
	private boolean tokenPending = false;
	/**
	 * RSA_PRIVATE
	 */
	public static final String RSA_PRIVATE = "XXXXXXXXXXXXX";

	public static final String RSA_PUBLIC = "XXXXXXXXXXXXXXX";

	/**
	 * Created on the activity's thread, so worker-thread results such as the PayTask outcome can
	 * update views here. Codes: 1 payment result, 2 toast with message text, 3 balance refresh, 4
	 * balance error, 100 result dialog.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SDK_PAY_FLAG: {// 支付宝回调
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultStatus = payResult.resultStatus;
				// resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					ToastUtil.show(
							PayActivity.this,
							ResourceUtil.getString(PayActivity.this,
									"game_sdk_win_tool_paysuc"));
					// Success goes to the listener as "1" with the CP order id. Status "8000" only
					// shows a pending toast and does not call the listener.
					GMcenter.getPayListener().paySuccessed("1", cpOrderId);
				} else if (TextUtils.equals(resultStatus, "8000")) {
					ToastUtil.show(
							PayActivity.this,
							ResourceUtil.getString(PayActivity.this,
									"game_sdk_win_tool_paying"));
				} else {
					ToastUtil.show(
							PayActivity.this,
							ResourceUtil.getString(PayActivity.this,
									"game_sdk_win_tool_payerr"));
					// Every status other than "9000" and "8000" is reported as failure "0".
					GMcenter.getPayListener().paySuccessed("0", cpOrderId);
				}
				break;
			}
			case 2:
				ToastUtil.show(
						PayActivity.this,
						ResourceUtil.getString(PayActivity.this,
								"game_sdk_win_tool_checkinfo") + msg.obj);
				break;
			case 3:// 刷新B币
				updateyue();
				break;
			case 4:// 获取B币错误
				ToastUtil
						.show(PayActivity.this,
								ResourceUtil
										.getString(
												PayActivity.this,
												"game_sdk_win_tool_query_balance_error"));
				break;
			case 100:
				String result = (String) msg.obj;
				String statusCode = null;
				String info = null;
				String data = null;
				JSONObject object;
				try {
					// Expects statusCode, info and result fields. Any field not read before a
					// JSONException stays null, and the dialog still shows.
					object = new JSONObject(result);
					if (object != null) {
						statusCode = object.getString("statusCode");
						info = object.getString("info");
						data = object.getString("result");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				result = "statusCode = " + statusCode + ", info = " + info
						+ ", result = " + data;
				new AlertDialog.Builder(PayActivity.this)
						.setTitle(
								ResourceUtil
										.getString(PayActivity.this,
												"game_sdk_win_tool_payresult"))
						.setMessage(result)
						.setPositiveButton(
								ResourceUtil
										.getString(PayActivity.this,
												"game_sdk_win_alert_sure"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {

									}
								}).setCancelable(false).create().show();
				break;
			}
		};
	};

	private static final int SDK_PAY_FLAG = 1;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;

		gmCenter = GMcenter.getInstance(_instance);
		// Picks the landscape layout by current orientation. The shared lookups below assume both
		// layouts contain every id.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(ResourceUtil.getResId(getApplication(),
					"layout", "game_sdk_activity_main2_hp"));
		} else {
			setContentView(ResourceUtil.getResId(getApplication(),
					"layout", "game_sdk_activity_main2"));
		}

		rmbView = findTextView("id", "game_sdk_tv_rmb");
		priceLabelView = findTextView("id", "game_sdk_tv_rmb1");
		userView = findTextView("id", "game_sdk_tv_user");
		accountLabelView = findTextView("id", "game_sdk_tv_user1");
		productView = findTextView("id", "game_sdk_tv_spm");
		goodsNameView = findTextView("id", "game_sdk_tv_goodsName");
		goodsNameLabelView = findTextView("id", "game_sdk_tv_goodsName1");
		payMoneyLabelView = findTextView("id", "game_sdk_tv_paymoney1");
		payMoneyView = findTextView("id", "game_sdk_tv_paymoney");
		balanceView = findTextView("id", "game_sdk_tv_yue");
		balanceLabelView = findTextView("id", "game_sdk_tv_yue1");

		// Float.toString of the price plus the unit string, e.g. 6.0 for a price of 6.
		rmbView.setText(Float.toString(getIntent().getFloatExtra("rmb", 1))
				+ ResourceUtil.getString(this, "game_sdk_win_tool_danwei"));
		priceLabelView.setText(ResourceUtil.getString(this,
				"game_sdk_win_tool_productprice"));

		// The account name comes from the "abc" preferences file; a missing "u" entry leaves the
		// view empty.
		SharedPreferences prefs = getSharedPreferences("abc", MODE_PRIVATE);
		String user = prefs.getString("u", null);

		userView.setText(user);
		accountLabelView.setText(ResourceUtil.getString(this,
				"game_sdk_win_account_curacc"));
		productView.setText(getIntent().getStringExtra("productname"));
		goodsNameView.setText(getIntent().getStringExtra("productname"));
		goodsNameLabelView.setText(ResourceUtil.getString(this,
				"game_sdk_win_tool_productname"));
		payMoneyLabelView.setText(ResourceUtil.getString(this,
				"game_sdk_win_tool_payprice"));
		balanceLabelView.setText(ResourceUtil.getString(this,
				"game_sdk_win_tool_accountmoney"));

		initViews();
	}

	/**
	 * Resolves the id by type and name through ResourceUtil at runtime instead of a generated
	 * constant.
	 */
	private TextView findTextView(String type, String name) {
		return findViewById(ResourceUtil.getResId(
				getApplication(), type, name));
	}

	private void initViews() {
		backButton = findViewById(ResourceUtil.getResId(
				getApplication(), "id", "game_sdk_btn_back"));
		payButton = findViewById(ResourceUtil.getResId(
				getApplication(), "id", "game_sdk_btn_pay"));
		useBalanceCheckBox = findViewById(ResourceUtil
				.getResId(getApplication(), "id", "game_sdk_tv_useyue"));
		imageLayout = findViewById(ResourceUtil
				.getResId(getApplication(), "id", "game_sdk_rlimg"));
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PayListener payListener = GMcenter.getPayListener();
				if (payListener != null)
					payListener.payGoBack();
				finish();
			}
		});

		useBalanceCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows what is still due after using the balance, e.g. amount 10 and balance 3.5
				// give 6.50. If the balance covers the price, it shows 0. When unticked, it shows
				// the raw float, such as 10.0.
				if (useBalanceCheckBox.isChecked()) {
					if (amount > balance) {
						payMoneyView.setText(String.format("%.2f",
								(amount - balance))
								+ ResourceUtil.getString(PayActivity.this,
										"game_sdk_win_tool_danwei"));
					} else {
						payMoneyView.setText("0"
								+ ResourceUtil.getString(PayActivity.this,
										"game_sdk_win_tool_danwei"));
					}
				} else {
					payMoneyView.setText(amount
							+ ResourceUtil.getString(PayActivity.this,
									"game_sdk_win_tool_danwei"));
				}
			}
		});
		payButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// PayManager receives 1 when the balance checkbox is ticked, otherwise 0.
				int isUseBalance = 0;
				if (useBalanceCheckBox.isChecked()) {
					isUseBalance = 1;
				}
				payManager = PayManager.getInstance(_instance);
				payManager.pay("pay", isUseBalance, amount, productName,
						serverId, charId, cpOrderId, callbackInfo);
				LoadingDialog.dismissLoading();
			}
		});
		// 请求用户余额
		int appId = getIntent().getIntExtra("appid", 0);
		// These fields are filled before onCreate returns, so no click handler can run while they
		// are still empty.
		amount = getIntent().getFloatExtra("rmb", 1);
		productName = getIntent().getStringExtra("productname");
		serverId = getIntent().getStringExtra("serverid");
		charId = getIntent().getStringExtra("charId");
		callbackInfo = getIntent().getStringExtra("callbackInfo");
		cpOrderId = getIntent().getStringExtra("cporderid");
		SharedPreferences prefs = getSharedPreferences("abc", MODE_PRIVATE);
		String sessionId = prefs.getString("sessionid", null);
		// The balance is queried only for a stored non-empty session id; otherwise a not-logged-in
		// toast is shown.
		if (sessionId != null && sessionId.length() > 0) {
			if (appId >= 0) {
				if (!balanceRequested) {
					ApiRequests.getBalance(_instance, _instance,
							appId + "", sessionId);
					// The loading indicator stays up until onSuccess or onError dismisses it.
					LoadingDialog.showLoading(_instance, "");
					balanceRequested = true;
				}
			} else {
				if (Utils.sDebug)
					ToastUtil.show(
							_instance,
							ResourceUtil.getString(this,
									"game_sdk_hint_error_appid"));
			}
		} else {
			ToastUtil.show(_instance,
					ResourceUtil.getString(this, "game_sdk_hint_no_login"));
		}
	}

	/**
	 * Reached through handler code 3. It always computes the amount due as if the balance were
	 * used, whatever the checkbox state, and only then makes the pay button clickable with the pay
	 * background.
	 */
	public void updateyue() {// 更新B币显示

		balanceView.setText(balance
				+ ResourceUtil.getString(this, "game_sdk_win_tool_danwei"));

		if (amount > balance) {
			payMoneyView.setText(String.format("%.2f", (amount - balance))
					+ ResourceUtil.getString(this, "game_sdk_win_tool_danwei"));
		} else {
			payMoneyView.setText("0"
					+ ResourceUtil
							.getString(this, "game_sdk_win_tool_danwei"));
		}
		LoadingDialog.dismissLoading();
		payButton.setClickable(true);
		payButton.setBackgroundResource(ResourceUtil.getResId(this,
				"drawable", "game_sdk_bg_pay"));

	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	public String getOrderInfo(String subject, String body, String price,
			String orderid) {

		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + orderid + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url="
				+ "\"http://api.sdk-host.example/sdkapi.php?sdkversion=5.3?ac=notify\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间为30分钟
		orderInfo += "&it_b_pay=\"30m\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"m.alipay.com\"";

		// The signature in startPay covers exactly this text, so any change in field order or
		// quoting changes what gets signed.
		return orderInfo;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps PayManager's shown state in step with this activity's visibility; onResume undoes
		// this call.
		PayManager.getInstance(_instance).onHide();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PayManager.getInstance(_instance).onShow();
	}

	/**
	 * Receives the order id decoded in onSuccess and uses it as out_trade_no. The price is passed
	 * as Float.toString(amount), e.g. "6.0".
	 */
	private void startPay(String token) {
		String orderInfo = getOrderInfo(productName, "PRODUCT INFO",
				Float.toString(amount), token);

		// The signature is computed over the unencoded order text. URL encoding is applied to the
		// signature alone, so the order text sent matches the text that was signed.
		String sign = sign(orderInfo);
		try {
			/**
			 * 仅需对sign 做URL编码
			 */
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the unencoded signature is appended instead.
			e.printStackTrace();
		}

		/**
		 * 完整的符合支付宝参数规范的订单信息
		 */
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ getSignType();

		// PayTask.pay blocks until Alipay returns, so it runs off the UI thread. The raw result
		// string comes back to the handler as SDK_PAY_FLAG.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(PayActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};

		// 在子线程中调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Returns 15 characters: the 10 digits of MMddHHmmss, then the first 5 characters of a random
	 * int, which may start with a minus sign.
	 */
	public String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
				Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);

		return key;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 */
	public String sign(String content) {
		// Uses the RSA private key, matching the sign_type string that getSignType appends.
		return SignUtils.sign(content, RSA_PRIVATE);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public String getSignType() {
		return "sign_type=\"RSA\"";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LoadingDialog.dismissLoading();
		PayManager.getInstance(_instance).onHide();
		// The check avoids clearing a newer instance's reference when an older activity is
		// destroyed later.
		if (_instance == this) {
			_instance = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports payGoBack like the back button, then hides PayManager before finishing. The
		// method returns false for every key without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PayListener payListener = GMcenter.getPayListener();
			if (payListener != null)
				payListener.payGoBack();
			PayManager.getInstance(_instance).onHide();
			finish();
		}
		return false;
	}

	@Override
	public void onSuccess(int requestId, Object result) {
		// Every reply, whatever its id, closes the loading indicator first.
		LoadingDialog.dismissLoading();
		switch (requestId) {
		case 2:// 下单
			tokenPending = false;
			if (result != null && result.toString().length() > 0) {
				String orderid = null;
				// 解密
				try {
					// An order reply must be decoded before it is parsed. A null decode returns at
					// once without starting payment.
					String decodeStr = Utils.jsonDecoder(result.toString());
					if (decodeStr == null) {
						return;
					}
					try {
						JSONObject decodeJson = new JSONObject(decodeStr);
						orderid = decodeJson.getString("orderid");
						startPay(orderid);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;
		case 30:// 查询余额
			balanceRequested = false;
			// An empty balance reply is treated like an error and posts code 4.
			if (result == null || result.toString().length() <= 0) {
				handler.sendEmptyMessage(4);
				return;
			}
			try {
				// Only code 1 is success. The reply is parsed again to read "money", and any parse
				// failure also posts code 4.
				int code = new JSONObject(result.toString()).getInt("code");
				if (code == 1) {
					balance = (float) new JSONObject(result.toString())
							.getDouble("money");
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(4);
			}
			break;
		}

	}

	@Override
	public void onError(int requestId, int reason) {
		// A failed order request only resets its flag, while a failed balance request also shows
		// the balance error toast.
		LoadingDialog.dismissLoading();
		switch (requestId) {
		case 2:// 下单
			tokenPending = false;
			break;
		case 30:// 查询余额
			balanceRequested = false;
			handler.sendEmptyMessage(4);
			break;
		}

	}

}
