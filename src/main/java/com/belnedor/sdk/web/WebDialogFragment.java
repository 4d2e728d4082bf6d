/*
 * Shows a full-screen web page in a dialog: either an SDK page (more apps, pay log, pack, manage,
 * bbs) or a Sina or QQ OAuth authorize page, chosen by the pageType that setPageType stores before
 * the fragment is shown. onCreateView inflates the layout and binds the views. onActivityCreated
 * then gets the GMcenter, sets the title, and configures and loads the web view. The WebViewClient
 * inspects every URL the page navigates to and does one of these: hands it to another app, posts a
 * message to the handler, starts an APK download, or loads it itself. OAuth codes found in URLs go
 * out through ApiRequests, whose results return to onSuccess and onError under request codes 17,
 * 31 and 32. Those results post login messages that the handler turns into stored preferences and
 * GMcenter calls, while the sent flags keep each token request from going out twice at once.
 */
package com.belnedor.sdk.web;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.belnedor.sdk.LoginActivity;
import com.belnedor.sdk.center.GMcenter;
import com.belnedor.sdk.center.ResourceUtil;
import com.belnedor.sdk.data.AppPrefs;
import com.belnedor.sdk.util.ApiAsyncTask;
import com.belnedor.sdk.util.ApiRequests;
import com.belnedor.sdk.util.ApkDownloader;
import com.belnedor.sdk.util.ToastUtil;
import com.belnedor.sdk.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ApiAsyncTask.ApiCallback so that the token and openid requests started here report
 * back to onSuccess and onError. setPageType must be called before the fragment reaches
 * onActivityCreated, because buildUrl and the close button call equals on pageType.
 */
public class WebDialogFragment extends DialogFragment implements ApiAsyncTask.ApiCallback {

    /**
     * Page body that onReceivedError loads in place of any page that fails to load.
     */
    private final String notFoundText = "Page not found !";
    /**
     * Values for Message.what, all posted to the handler. Only the login, close, logout and
     * token-failure codes have a case in handleMessage.
     */
    final int MSG_PAY_WX = 1001;//微信支付
    final int MSG_PAY_WX_EXTRA = 1002;
    final int MSG_SINA_LOGIN_OK = 2001;//新浪登陆成功后返回两个参数，一个uid,一个access_token
    final int MSG_QQ_LOGIN_OK = 2002;//Qq登陆成功后返回两个参数，一个openid,一个access_token
    final int MSG_PAY_ALIPAY = 3001;//支付宝支付
    final int MSG_ORDER_RESULT = 4001;//订单支付成功，返回订单号
    final int MSG_ORDER_SUCCESS = 4002;
    final int MSG_QUICKPAY_ALIPAY = 5001;//支付宝快捷支付
    final int MSG_QUICKPAY_ALIPAY_EXTRA = 5002;
    final int MSG_QUICKPAY_18ZF = 5003;
    final int MSG_QUICKPAY_SHENGPAY = 6001;//盛付通快捷支付
    final int MSG_QUICKPAY_SHENGPAY_EXTRA = 6002;
    final int MSG_CLOSE_DIALOG = 7001;//关闭dialog
    final int MSG_PAY_EXTRA_1 = 8001;
    final int MSG_PAY_EXTRA_2 = 8002;
    final int MSG_LOGOUT = 9001;// 退出登录
    /**
     * Uses the no-argument Handler constructor, so the handler is bound to the Looper of the
     * thread that constructs the fragment. postResult and the API callbacks both send through it,
     * which keeps the dialog, preference and GMcenter work in handleMessage on that thread.
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SINA_LOGIN_OK:
                    // msg.obj is the two-element list built by postResult. For Sina, index 0 is
                    // the uid and index 1 is the access token from the code-17 response.
                    ArrayList<String> res = (ArrayList<String>) msg.obj;
                    onSinaLoginResult(res.get(0), res.get(1));
                    break;
                case MSG_QQ_LOGIN_OK:
                    // For QQ, index 0 is the openid from the code-32 response and index 1 is the
                    // accessToken field saved while handling code 31.
                    ArrayList<String> res1 = (ArrayList<String>) msg.obj;
                    onQqLoginResult(res1.get(0), res1.get(1));
                    break;
                case MSG_CLOSE_DIALOG:
                    dismissDialog();
                    break;
                // Sent whenever a token or openid response cannot be used. After the toast,
                // onBackPressed on a login page dismisses the dialog, finishes the activity and
                // reports a cancel to the login listener.
                case MSG_LOGIN_TOKEN_FAIL:
                    ToastUtil.show(context, ResourceUtil.getString(context, "game_sdk_win_tool_networkerr"));
                    onBackPressed();
                    break;
                // Posted when a page navigates to a URL containing op=logout. GMcenter logs the
                // user out first, then the dialog closes.
                case MSG_LOGOUT://点击退出
                    center.logout();
                    dismissDialog();
                    break;
                // Payment and order codes posted by the URL filter, such as MSG_PAY_WX or
                // MSG_ORDER_RESULT, reach this branch and do nothing in this handler.
                default:
                    break;
            }
        }
    };
    private TextView titleView;
    private ProgressBar progressBar;
    private Context context;
    private WebView webView;
    /**
     * Chooses the start URL in buildUrl and the title in setTitleForType. It also decides whether
     * back and close finish the host activity: they do for "qqlogin" and "sinalogin".
     */
    private String pageType;
    private boolean showClose = true;
    /**
     * Starts true so that the first doUpdateVisitedHistory call clears the web view history once.
     * Navigation history therefore begins at the first recorded page, and canGoBack in
     * onBackPressed stays false there.
     */
    private boolean clearHistoryPending = true;
    private String orderId;
    /**
     * Read from the "abc" preferences in buildUrl. The social login results write their access
     * token under the same "sessionid" key.
     */
    private String sessionId;
    private GMcenter center;
    private PopupWindow.OnDismissListener dismissListener;
    /**
     * QQ access token parsed from the code-31 response. It is held here until the code-32 response
     * supplies the openid to pair with it.
     */
    private String accessToken;
    /**
     * True while a QQ token request (code 31) is in flight. Both shouldOverrideUrlLoading and
     * onLoadResource check it, so the code reaching both callbacks causes one request. onSuccess
     * or onError for code 31 clears it.
     */
    private boolean qqCodeSent;
    /**
     * True while the QQ openid request (code 32) is in flight. It is set in the code-31 handler
     * and cleared by either callback for code 32.
     */
    private boolean qqTokenSent;
    /**
     * Although declared after the handler, this is a compile-time constant, so the handler's
     * switch can use it as a case label.
     */
    private final int MSG_LOGIN_TOKEN_FAIL = 2003;
    /**
     * True after a Sina token request (code 17) is sent from shouldOverrideUrlLoading. It is
     * cleared when onSuccess receives code 17.
     */
    private boolean sinaCodeSent;

    /**
     * Takes context from the host activity here, because every later step (resource lookups,
     * preferences, toasts) uses it. requestWindowFeature must run before the dialog's content view
     * is set, which DialogFragment does after this method returns.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        View rootView = inflater.inflate(
                ResourceUtil.getLayout(context, "game_sdk_dialog_webview"), null);
        initViews(rootView);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    /**
     * Runs after super has attached the inflated view to the dialog. pageType must already be set,
     * because setTitleForType and initWebView both read it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        center = GMcenter.getInstance(context);
        setTitleForType(pageType);
        initWebView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both branches return false, so the dialog still handles the key in its default way. On
        // back-key release it also finishes the host activity when that activity is a
        // LoginActivity.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (getActivity() instanceof LoginActivity) {
                        getActivity().finish();
                    }
                    return false;
                }else{
                    return false;
                }
            }
        });
    }

    /**
     * Runs every time the dialog becomes visible. It makes the window background transparent,
     * stretches the window to full screen, and turns on dim-behind with an amount of zero, so the
     * content behind is not darkened.
     */
    @Override
    public void onResume() {
        super.onResume();
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.0f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    /**
     * Destroys the web view together with the fragment. Nothing may call into webView after this
     * point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //释放网页资源
        webView.loadUrl("");
        webView.destroy();
    }

    /**
     * Looks up each view through ResourceUtil by resource name at run time, so the layout must
     * define every one of these ids. It also wires the back and close buttons.
     */
    private void initViews(View rootView) {
        RelativeLayout rlTop = rootView
                .findViewById(ResourceUtil.getId(context, "rl_top"));
        FrameLayout back = rootView
                .findViewById(ResourceUtil.getId(context, "fl_back"));
        titleView = rootView.findViewById(ResourceUtil.getId(context, "tv_title"));
        ImageView dismiss = rootView
                .findViewById(ResourceUtil.getId(context, "iv_dismiss"));
        webView = rootView.findViewById(ResourceUtil.getId(context, "web_view"));
        progressBar = rootView
                .findViewById(ResourceUtil.getId(context, "progress_bar"));
        rlTop.setBackgroundColor(Color.parseColor("#0086ff"));
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On a login page the close button finishes the host activity and asks GMcenter to
                // recheck the login before dismissing. Other pages are only dismissed.
                if (pageType.equals("qqlogin") || pageType.equals("sinalogin")) {
                    getActivity().finish();
                    center.checkLogin();
                }
                dismissDialog();
            }
        });

    }

    /**
     * Enables JavaScript, window opening, DOM storage and file access for the hosted pages, then
     * loads the URL that buildUrl derives from pageType.
     */
    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(true);
        webView.loadUrl(buildUrl());
        // The progress number is ignored. The progress bar is only shown and hidden by
        // onPageStarted and onPageFinished.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            // Each index below is -1 when its marker is absent. First, independent ifs post a
            // handler message for every marker that matches, so one URL can trigger several
            // messages. Then a single if/else chain decides who handles the URL: another app, the
            // dialer, a download, a token request, or view.loadUrl. Returning true tells the web
            // view it must not load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Utils.E("FloatView WebView = " + url);
                int loadApkIndex = url.indexOf(".apk");
                int codeIndex = url.indexOf("code=");
                int stateIndex = url.indexOf("state=");
                int zfbCallbackIndex = url.indexOf("zfb_callback-cporderid");
                int zfbPaySuccIndex = url.indexOf("wapcashier_pure_login");
                int zfbPayResultIndex = url.indexOf("result=success");
                int closeIndex = url.indexOf("op=close");
                int logoutIndex = url.indexOf("op=logout");
                int outTradeNoIndex = url.indexOf("out_trade_no");
                int apiUrlIndex = url.indexOf("http://api.gamesdk.example/sdkapi.php?sdkversion=5.3");
                int zfbIndex = url.indexOf("_alipay");
                int quickpayAlipayIndex = url.indexOf("quickpay_alipay");//支付宝快捷支付
                int quickpayShengpayIndex = url.indexOf("quickpay_shengpay");//盛付通快捷支付
                int quickpayHeePayIndex = url.indexOf("quickpay_heepaywx");
                int quickpayHeePayZFIndex = url.indexOf("quickpay_heepayzfb");
                int quickpay18zifupayIndex = url.indexOf("http://quickpay_18zfwx:");
                int quickQQOpenSDKIndex = url.indexOf("mqqopensdkapi");
                int quickQQWPASDKIndex = url.indexOf("mqqwpa://im/chat?chat_type=wpa");
                // Uses 1 and -1 so the tel: test reads like the index checks around it.
                int isTelFlag = url.startsWith("tel:") ? 1 : -1;
                int tenpayIndex = url.indexOf("https://wx.tenpay.com/");
                int weixinIndex = url.indexOf("weixin://wap/pay");
                int jumpZfbAppIndex = url.indexOf("alipays://platformapi");

                // These posts do not return. Each URL still continues into the chain below.
                if (quickpayHeePayIndex != -1) {
                    //微信支付
                    postResult(MSG_PAY_WX, url, null);
                }
                if (quickpayHeePayZFIndex != -1) {
                    //支付宝支付
                    postResult(MSG_PAY_ALIPAY, url, null);
                }
                if (quickpayShengpayIndex != -1) {
                    //盛付通快捷支付
                    postResult(MSG_QUICKPAY_SHENGPAY, url, null);
                }
                if (quickpayAlipayIndex != -1) {
                    postResult(MSG_QUICKPAY_ALIPAY, url, null);
                }
                if (logoutIndex != -1) {
                    postResult(MSG_LOGOUT, url, null);
                }
                if (closeIndex != -1) {
                    postResult(MSG_CLOSE_DIALOG, url, null);
                }
                if (quickpay18zifupayIndex != -1) {
                    postResult(MSG_QUICKPAY_18ZF, url, null);
                }

                // An Intent with only data set is resolved by the system to whichever app claims
                // the URL scheme. If none does, startActivity throws, and returning false lets the
                // web view try to load the URL itself.
                if (quickQQOpenSDKIndex != -1 || quickQQWPASDKIndex != -1) {
                    //QQ调用sdk
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(url));
                    try {
                        context.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                } else if (jumpZfbAppIndex != -1) {
                    //支付宝跳转支付
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(url));
                    try {
                        context.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return true;
                    }
                } else if (weixinIndex != -1) {
                    //微信跳转支付
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(url));
                    try {
                        context.startActivity(intent);
                        hideDialog();
                        return true;
                    } catch (Exception e) {
                        return true;
                    }
                } else {
                    // Requires the marker after position 0. Success posts MSG_ORDER_RESULT with
                    // orderId and dismisses, "result=fail" only dismisses, and either way the
                    // dialog is then hidden. This block does not return, so the URL continues to
                    // the checks below.
                    if (url.indexOf("ac=chkwxh5order") > 0) {
                        if (url.indexOf("result=success") > 0) {
                            postResult(MSG_ORDER_RESULT, orderId, null);
                            dismissDialog();
                        } else {
                            if (url.indexOf("result=fail") > 0) {
                                dismissDialog();
                            }
                        }
                        hideDialog();
                    }
                    // Opens the dialer prefilled with the number from the tel: URL.
                    // FLAG_ACTIVITY_NEW_TASK lets the start work from whatever context this is.
                    if (isTelFlag != -1) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return true;
                    } else {
                        // Handles an order callback only when the URL is not a quick-pay or
                        // cashier page. Example:
                        // "...zfb_callback-cporderid-A1&out_trade_no=B2&result=success" splits
                        // first into [prefix, "A1&out_trade_no=B2&result=success"], then into
                        // ["A1", "B2&result=success"]. That yields order id "A1".
                        if (zfbCallbackIndex != -1 && quickpayAlipayIndex == -1
                                && quickpayShengpayIndex == -1 && zfbPaySuccIndex == -1) {
                            if (zfbPayResultIndex != -1) {
                                String[] callBacks = url
                                        .split("zfb_callback-cporderid-");
                                String[] mycallBacks = callBacks[1]
                                        .split("&out_trade_no=");
                                String callBack = mycallBacks[0];
                                postResult(MSG_ORDER_RESULT, callBack, null);
                            } else if (apiUrlIndex == 0) {
                                postResult(MSG_ORDER_SUCCESS, null, null);
                            }
                        }

                        // ApkDownloader is shared through getInstance, so each APK link replaces
                        // the listener, and a finished download dismisses this dialog. A return of
                        // -1 from downloadApk shows the download-error toast.
                        if (loadApkIndex != -1) {
                            // 下载apk并提示文件名
                            ApkDownloader downloader = ApkDownloader.getInstance(context);
                            downloader.setListener(new ApkDownloader.DownloadListener() {

                                @Override
                                public void onProgress(int progress) {

                                }

                                @Override
                                public void onComplete() {
                                    dismissDialog();
                                }
                            });
                            if (downloader.downloadApk(context, url) == -1) {
                                ToastUtil.show(context, ResourceUtil.getString(
                                        context, "game_sdk_win_tool_down_error"));
                            } else {
                                // Takes the text between the last '/' and the first ".apk". For
                                // ".../files/game.apk" that gives "game", and the toast shows
                                // "game.apk".
                                String apkName = url.substring(
                                        url.lastIndexOf("/") + 1, url.indexOf(".apk"));
                                ToastUtil.show(context, ResourceUtil.getString(
                                        context, "game_sdk_win_tool_down_ing") + " "
                                        + apkName + ".apk");
                            }
                        } else if (codeIndex != -1 && ("qqlogin".equals(pageType) || "sinalogin".equals(pageType))) {
                            if (stateIndex != -1) {
                                // The code runs from just after "code=" up to "state=" when state
                                // comes later, otherwise to the end of the URL. For
                                // "...?state=1&code=AB12", stateIndex is less than codeIndex, so
                                // the code is "AB12".
                                String code = url.substring(codeIndex + 5, stateIndex > codeIndex ? stateIndex : url.length());
                                if (!qqCodeSent) {
                                    try {
                                        ApiRequests.requestOAuthToken(context,
                                                WebDialogFragment.this, URLEncoder.encode(
                                                        GMcenter.getConfigInfo().getQqAppId(),
                                                        "UTF-8"), GMcenter
                                                        .getConfigInfo().getQqAppKey(), "authorization_code",
                                                URLEncoder.encode(
                                                        "http://api.gamesdk.example/sdkapi.php?sdkversion=5.3?ac=qqlogin",
                                                        "UTF-8"), code);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    qqCodeSent = true;
                                }
                            } else {
                                // Sina sends no state, so everything after "code=" is the code.
                                // The response comes back to onSuccess as request 17.
                                if (!sinaCodeSent) {
                                    String code = url.substring(codeIndex + 5);
                                    try {
                                        ApiRequests.requestAccessToken(context,
                                                WebDialogFragment.this, URLEncoder.encode(
                                                        GMcenter.getConfigInfo().getSinaAppKey(),
                                                        "UTF-8"), URLEncoder.encode(
                                                        GMcenter.getConfigInfo().getSinaAppSecret(),
                                                        "UTF-8"), URLEncoder.encode(
                                                        "authorization_code", "UTF-8"),
                                                "http://api.gamesdk.example/sdkapi.php?sdkversion=5.3", URLEncoder
                                                        .encode(code, "UTF-8"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    sinaCodeSent = true;
                                }
                            }
                        } else if (quickpayAlipayIndex != -1 || quickpayShengpayIndex != -1
                                || quickpayHeePayIndex != -1 || quickpayHeePayZFIndex != -1
                                || quickpay18zifupayIndex != -1) {
                            // 快捷支付已交给handler处理，不在此加载
                        } else if (tenpayIndex != -1) {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Referer", "http://gamesdk.example");
                            view.loadUrl(url, extraHeaders);
                        } else {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                }

            }

            // Any load error shows the network-error toast and replaces the page with
            // notFoundText, so the user sees a fixed message instead of the failed content.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                ToastUtil.show(context, ResourceUtil.getString(
                        context, "game_sdk_win_tool_networkerr"));
                view.loadData(notFoundText, "text/html", "UTF-8");
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            // Also catches the QQ code when it appears in a sub-resource request rather than a
            // navigation. It shares qqCodeSent with shouldOverrideUrlLoading, so one code yields
            // one request. Sina codes, which lack "state=", fall through to super here.
            @Override
            public void onLoadResource(WebView view, String url) {
                int codeIndex = url.indexOf("code=");
                int stateIndex = url.indexOf("state=");
                if (codeIndex != -1 && ("qqlogin".equals(pageType) || "sinalogin".equals(pageType))) {
                    if (stateIndex != -1) {
                        String code = url.substring(codeIndex + 5, stateIndex > codeIndex ? stateIndex : url.length());
                        if (!qqCodeSent) {
                            try {
                                ApiRequests.requestOAuthToken(context,
                                        WebDialogFragment.this, URLEncoder.encode(
                                                GMcenter.getConfigInfo().getQqAppId(),
                                                "UTF-8"), GMcenter
                                                .getConfigInfo().getQqAppKey(), URLEncoder
                                                .encode("authorization_code", "UTF-8"), URLEncoder
                                                .encode("http://api.gamesdk.example/sdkapi.php?sdkversion=5.3?ac=qqlogin", "UTF-8"),
                                        code);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            qqCodeSent = true;
                        }
                    } else {
                        super.onLoadResource(view, url);
                    }
                } else {
                    super.onLoadResource(view, url);
                }
            }

            // The progress bar is visible from page start until onPageFinished hides it.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Utils.E("onPageFinished:" + url);
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            // History is cleared only on the first call, after super has recorded the entry.
            // clearHistoryPending then stays false for the rest of the fragment's life.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                Utils.E("doUpdateVisitedHistory:" + url);
                super.doUpdateVisitedHistory(view, url, isReload);
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    webView.clearHistory();
                }
            }
        });
    }

    /**
     * Must be called before the fragment is shown, because the lifecycle methods read pageType
     * while building the title and URL.
     */
    public void setPageType(String pageType, PopupWindow.OnDismissListener dismissListener) {
        this.pageType = pageType;
        this.dismissListener = dismissListener;
    }

    /**
     * Always sends a two-element list, and either element may be null. The handler casts msg.obj
     * to ArrayList, which matches the list built here. obtainMessage takes a Message from the
     * shared pool instead of allocating one.
     */
    protected void postResult(int msgid, String result, String result2) {
        Message msg = handler.obtainMessage();
        msg.what = msgid;

        List<String> res = new ArrayList<String>();
        res.add(result);
        res.add(result2);
        msg.obj = res;
        handler.sendMessage(msg);
    }

    /**
     * For the five SDK pages, ac, sessionid, appid, coopid and sdkversion are appended to the base
     * API URL. For example, "bbs" adds "&ac=bbs&sessionid=<stored id>&appid=<app id>&coopid=<coop
     * id>&sdkversion=5.3". The two login types replace the URL with the provider's authorize
     * address, using the SDK API as redirect. Any other pageType loads the base URL unchanged.
     */
    private String buildUrl() {
        SharedPreferences preferences = context.getSharedPreferences("abc", Context.MODE_PRIVATE);
        sessionId = preferences.getString("sessionid", null);
        String url = "https://api.gamesdk.example/sdkapi.php?sdkversion=5.3";
        if (pageType.equals("moreapp")) {
            url += ("&ac=moreapp");
            url += ("&sessionid=" + sessionId);
            url += ("&appid=" + GMcenter.getConfigInfo().getAppId());
            url += ("&coopid=" + GMcenter.getConfigInfo().getCoopId());
            url += ("&sdkversion=5.3");
        } else if (pageType.equals("payorder")) {
            url += ("&ac=paylog");
            url += ("&sessionid=" + sessionId);
            url += ("&appid=" + GMcenter.getConfigInfo().getAppId());
            url += ("&coopid=" + GMcenter.getConfigInfo().getCoopId());
            url += ("&sdkversion=5.3");
        } else if (pageType.equals("pack")) {
            url += ("&ac=pack");
            url += ("&sessionid=" + sessionId);
            url += ("&appid=" + GMcenter.getConfigInfo().getAppId());
            url += ("&coopid=" + GMcenter.getConfigInfo().getCoopId());
            url += ("&sdkversion=5.3");
        } else if (pageType.equals("manage")) {
            url += ("&ac=manage");
            url += ("&sessionid=" + sessionId);
            url += ("&appid=" + GMcenter.getConfigInfo().getAppId());
            url += ("&coopid=" + GMcenter.getConfigInfo().getCoopId());
            url += ("&sdkversion=5.3");
        } else if (pageType.equals("bbs")) {
            url += ("&ac=bbs");
            url += ("&sessionid=" + sessionId);
            url += ("&appid=" + GMcenter.getConfigInfo().getAppId());
            url += ("&coopid=" + GMcenter.getConfigInfo().getCoopId());
            url += ("&sdkversion=5.3");
        } else if (pageType.equals("sinalogin")) {
            url = "https://api.weibo.com/oauth2/authorize?client_id="
                    + GMcenter.getConfigInfo().getSinaAppKey()
                    + "&response_type=code&redirect_uri="
                    + "http://api.gamesdk.example/sdkapi.php?sdkversion=5.3";
        } else if (pageType.equals("qqlogin")) {
            url = "https://graph.qq.com/oauth2.0/authorize?client_id="
                    + GMcenter.getConfigInfo().getQqAppId()
                    + "&response_type=code&redirect_uri="
                    + URLEncoder
                    .encode("http://api.gamesdk.example/sdkapi.php?sdkversion=5.3?ac=qqlogin") + "&state=1";
        }
        // 日志中不输出sessionid
        Utils.E(sessionId != null && !sessionId.isEmpty() ? url.replace(sessionId, "***") : url);
        return url;
    }

    /**
     * A pageType that matches none of these leaves the title from the layout in place.
     */
    private void setTitleForType(String pageType) {
        if ("moreapp".equals(pageType)) {
            titleView
                    .setText(ResourceUtil.getString(
                            context, "game_sdk_win_tool_moreapp"));
        } else if ("payorder".equals(pageType)) {
            titleView
                    .setText(ResourceUtil.getString(
                            context, "game_sdk_win_tool_paylog"));
        } else if ("bbs".equals(pageType)) {
            titleView
                    .setText(ResourceUtil.getString(
                            context, "game_sdk_win_tool_shequ"));
        } else if ("pack".equals(pageType)) {
            titleView
                    .setText(ResourceUtil.getString(
                            context, "game_sdk_win_tool_pack"));
        } else if ("manage".equals(pageType)) {
            titleView
                    .setText(ResourceUtil.getString(
                            context, "game_sdk_win_tool_manage"));
        } else if ("sinalogin".equals(pageType)) {
            titleView
                    .setText(ResourceUtil.getString(
                            context, "game_sdk_win_tool_sinalogin"));
        } else if ("qqlogin".equals(pageType)) {
            titleView
                    .setText(ResourceUtil.getString(
                            context, "game_sdk_win_tool_qqlogin"));
        }
    }

    /**
     * Does nothing when uid is null. Otherwise it marks the login type as "2" and stores the
     * access token as both the password and the "sessionid" that buildUrl reads. It then
     * dismisses, asks GMcenter to recheck the login, and finishes a LoginActivity host.
     */
    private void onSinaLoginResult(String uid, String access_token) {
        if (uid != null) {
            center.setLoginType("2");
            center.setUsername("s_" + uid);
            SharedPreferences preferences = context.getSharedPreferences("abc",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            AppPrefs.setPassword(context, access_token);
            editor.putString("sessionid", access_token);
            editor.putString("u", "sina_" + uid);
            editor.putString("logintype", "2");
            editor.commit();
            dismissDialog();
            center.checkLogin();
            if(getActivity() instanceof LoginActivity){
                getActivity().finish();
            }
        }
    }

    /**
     * Works like onSinaLoginResult, but with login type "3". The stored user name uses only the
     * first 12 characters of openid, so openid must be at least 12 characters long or substring
     * throws.
     */
    private void onQqLoginResult(String openid, String access_token) {
        if (openid != null) {
            center.setLoginType("3");
            center.setUsername("qq_" + openid);
            SharedPreferences preferences = context.getSharedPreferences("abc",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            AppPrefs.setPassword(context, access_token);
            editor.putString("sessionid", access_token);
            editor.putString("u",
                    "qq_" + openid.substring(0, 12));
            editor.putString("logintype", "3");
            editor.commit();
            center.checkLogin();
            if(getActivity() instanceof LoginActivity){
                getActivity().finish();
            }
        }
    }

    /**
     * On a login page, going back cancels the whole login: it dismisses the dialog, finishes the
     * activity and reports "1" to the login listener. Other pages step back through web history
     * and dismiss only when there is none left.
     */
    private void onBackPressed() {
        if ("qqlogin".equals(pageType) || "sinalogin".equals(pageType)) {
            dismissDialog();
            getActivity().finish();
            GMcenter.getInstance(context).getLoginListener().logcancelSuccessed("1");
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                dismissDialog();
            }
        }
    }

    /**
     * Request codes: 17 is the Sina token (JSON), 31 is the QQ token (form-encoded text), and 32
     * is the QQ openid (a JSON body wrapped in callback(...)).
     */
    @Override
    public void onSuccess(int requestCode, final Object result) {
        switch (requestCode) {
            // Clears sinaCodeSent first, so a later redirect can request a token again. The token,
            // expiry and uid are saved in a preference file named after the uid before
            // MSG_SINA_LOGIN_OK is posted.
            case 17:
                // 新浪 access_token
                sinaCodeSent = false;
                if (result != null && result.toString().length() > 0) {
                    String s = result.toString();
                    if (s != null) {
                        if (s.indexOf("access_token") != -1) {
                            try {
                                String access_token = new JSONObject(s).getString("access_token");
                                String expires_in = new JSONObject(s).getString("expires_in");
                                String uid = new JSONObject(s).getString("uid");
                                SharedPreferences preferences = context
                                        .getSharedPreferences(uid + "_sina",
                                                Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("access_token", access_token);
                                editor.putString("expires_in", expires_in);
                                editor.putString("uid", uid);
                                editor.commit();
                                if (uid != null) {
                                    postResult(MSG_SINA_LOGIN_OK, uid, access_token);
                                } else {
                                    handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                }
                break;
            // Expects "access_token=T&expires_in=60&refresh_token=R". Skipping 13 characters
            // passes "access_token=", and skipping 12 passes "&expires_in=", which gives "T" and
            // "60". If either delimiter is missing, substring throws and the catch sends
            // MSG_LOGIN_TOKEN_FAIL.
            case 31:
                // QQ access_token
                qqCodeSent = false;
                if (result != null && result.toString().length() > 0) {
                    try {
                        //qq登陆
                        String s = result.toString();
                        if (s != null) {
                            int accessTokenIndex = s.indexOf("access_token");
                            int expiresInIndex = s.indexOf("&expires_in=");
                            int refreshTokenIndex = s.indexOf("&refresh_token=");
                            if (accessTokenIndex != -1) {
                                accessToken = s.substring(accessTokenIndex + 13, expiresInIndex);
                                String expiresIn = s.substring(expiresInIndex + 12, refreshTokenIndex);
                                String openid = null;
                                // Requests the openid with the new token only when no openid
                                // request is pending. The answer arrives as request 32.
                                if (!qqTokenSent) {
                                    ApiRequests.requestOAuthUser(context,
                                            WebDialogFragment.this, accessToken);
                                    qqTokenSent = true;
                                }
                                SharedPreferences preferences2 = context.getSharedPreferences("qq_" + openid, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences2.edit();
                                editor.putString("access_token", accessToken);
                                editor.putString("expires_in", expiresIn);
                                editor.putString("openid", openid);
                                editor.commit();
                            } else {
                                handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                            }
                        } else {
                            handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                }
                break;
            // Strips the wrapper and all spaces before parsing. For example, 'callback(
            // {"openid":"X"} );' becomes '{"openid":"X"}'. The openid is then posted together with
            // the accessToken kept from request 31.
            case 32:
                // QQ openid
                qqTokenSent = false;
                if (result != null && result.toString().length() > 0) {
                    String s = result.toString();
                    String callback = "callback";
                    if (s.indexOf(callback) != -1) {
                        String s2 = s.replace("callback(", "").replace(");", "")
                                .replace(" ", "");
                        try {
                            String openid = new JSONObject(s2).getString("openid");
                            if (openid != null) {
                                postResult(MSG_QQ_LOGIN_OK, openid, accessToken);
                            } else {
                                handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                            }

                        } catch (JSONException e) {
                            handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                            e.printStackTrace();
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the pending flag for the QQ requests so that a later code can retry. Every failed
     * request sends MSG_LOGIN_TOKEN_FAIL.
     */
    @Override
    public void onError(int requestCode, int errorCode) {
        switch (requestCode) {
            case 31:
                qqCodeSent = false;
                break;
            case 32:
                qqTokenSent = false;
                break;
            default:
                break;
        }
        handler.sendEmptyMessage(MSG_LOGIN_TOKEN_FAIL);
    }

    /**
     * Adds the fragment with no container, since its view lives in its own dialog window, and uses
     * the instance's toString() as the tag. commitAllowingStateLoss lets this run even after the
     * host has saved its state, though the add may then be lost on restore.
     */
    public void showIn(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction().add(this, toString()).commitAllowingStateLoss();
    }

    /**
     * getDialog() is null before the dialog exists. Calls from handler messages or callbacks that
     * arrive outside that window do nothing.
     */
    public void dismissDialog() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Unlike dismissDialog, this keeps the fragment and web view attached and only hides the
     * window, so the same page can be shown again.
     */
    public void hideDialog(){
        if (getDialog() != null) {
            getDialog().hide();
        }
    }

}
