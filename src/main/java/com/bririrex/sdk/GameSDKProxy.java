/*
 * Bridges a Cocos2d-x Lua game to the GMcenter SDK. Lua calls the static entry points with a JSON
 * string and a Lua function id, and results flow back into Lua through the sg* methods and
 * LuaHelper. onCreate must run first, because it stores the activity and builds the single
 * GMcenter instance. The listeners on that instance turn SDK events into login, logout, init, pay
 * and exit reports. SDK work is posted to the UI thread, and LuaHelper moves each report onto the
 * GL thread. Pay and exit results go to one-shot function ids kept in static fields, while init,
 * login and logout results go to global Lua functions by name.
 */
package com.bririrex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.belnedor.sdk.center.GMcenter;
import com.belnedor.sdk.listener.ExitGameListener;
import com.belnedor.sdk.listener.InitListener;
import com.belnedor.sdk.listener.LoginListener;
import com.belnedor.sdk.listener.PayListener;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSDKProxy {
    /**
     * Lua function id of the pending pay request. pay stores it, sgPaySuccess or sgPayFail passes
     * it to LuaHelper, and it is then reset to 0. Only one id is held, so a second pay before the
     * first reports replaces the earlier id.
     */
    private static int payCallBackHandler = 0;
    /**
     * Lua function id stored by onBackPressed and used once by sgExit when the SDK exit dialog
     * succeeds. It stays set if the dialog fails or is cancelled.
     */
    private static int exitCallBackHandler = 0;
    private static int userId = 0;
    private static GMcenter mCenter = null;
    /**
     * Set only by the SDK init listener. initSDK reports this value, so a call made before the SDK
     * answers reports failure.
     */
    private static boolean isInit = false;
    /**
     * Activity from onCreate. Every Lua entry point posts to its UI thread, so those calls need
     * onCreate to have run.
     */
    private static Activity sAppActivity;
    public static final String TAG = "GameSDKProxy";

    /**
     * sdk init result. 0 success, 1 fail.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = 1;

    /**
     * callback function. 2 canceled, 4 waiting.
     */
    public static final int CODE_CANCEL = 2;
    public static final int CODE_WAIT = 4;
    
    /**
     * Must run before any other method here. The two key values are written on every call. The SDK
     * instance and its listeners are built only on the first call, so later calls reuse them but
     * still forward onCreate.
     */
    public static void onCreate(Activity activity) {
        sAppActivity = activity;
        
        Cocos2dxHelper.setBoolForKey("support_back", true);
        Cocos2dxHelper.setBoolForKey("support_account_center", false);
        
        if (null == mCenter) {
            mCenter = GMcenter.getInstance(activity);
            mCenter.setLoginListener(new LoginListener() {
                @Override
                public void loginSuccessed(String code) {
                    // Code "1" means success, and the SDK's session id is sent to Lua as the login
                    // token. Any other code, including null, reports failure.
                    if ("1".equals(code)) { // 登录成功
                        String token = mCenter.getSid();
                        sgLoginSuccess(token);
                    } else { // 登录失败
                        sgLoginFail();
                    }
                }

                @Override
                public void logoutSuccessed(String code) {
                    // Both branches report logout to Lua, so the code value does not change the
                    // outcome.
                    if (code == "1") { // 注销成功
                        sgLogout();
                    } else { // 注销失败
                        sgLogout();
                    }
                }

                @Override
                public void logcancelSuccessed(String code) {
                    // A cancelled login is reported to Lua the same way as a failed one.
                    sgLoginFail();
                }
            });
            
            mCenter.setInitListener(new InitListener() {
                @Override
                public void onSuccess(int code) {
                    isInit = true;
                }

                @Override
                public void onFailure(int code, String errMsg) {
                    isInit = false;
                }
            });
            
            mCenter.setExitGameListener(new ExitGameListener() {

                @Override
                public void onSuccess() {
                  // Only a confirmed exit reaches Lua. Failure and cancel leave
                  // exitCallBackHandler set without calling it.
                  sgExit();
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onCancel() {
                    // 取消
                }
            });
        }
        
        mCenter.onCreate(activity);
    }

    /**
     * Forwards without checking the instance, so onCreate must have run first. onRestart has the
     * same precondition.
     */
    public static void onStart(Activity activity) {
        mCenter.onStart(activity);
    }

    /**
     * The SDK floating view is shown whenever the activity resumes, and hidden again on pause and
     * on stop.
     */
    public static void onResume(Activity activity) {
        if (null != mCenter) {
            mCenter.onResume(activity);
            mCenter.showFloatingView(activity);
        }
    }

    public static void onPause(Activity activity) {
        if (null != mCenter) {
            mCenter.onPause(activity);
            mCenter.hideFloatingView(activity);
        }
    }

    public static void onStop(Activity activity) {
        if (null != mCenter) {
            // The floating view is hidden before the SDK's onStop is forwarded.
            mCenter.hideFloatingView(activity);
            mCenter.onStop(activity);
        }
    }

    public static void onDestroy(Activity activity) {
        if (null != mCenter) {
            mCenter.onDestroy(activity);
        }
    }

    public static void onRestart(Activity activity) {
        mCenter.onRestart(activity);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (null != mCenter) {
            mCenter.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
    
    public static void onNewIntent(Intent intent) {
    	
    }
    
    private static void tip(String text) {
    }
    
    private static void realName() {
    }
    
    /**
     * Encodes the string's bytes, in the platform default charset, as Base64 with no line breaks.
     * For example "ab" becomes "YWI=".
     */
    public static String getBase64(String str) {
        return new String(Base64.encode(str.getBytes(), Base64.NO_WRAP));
    }
    
    /**
     * Does not start the SDK. The JSON is parsed only to check it, and the result comes from
     * isInit, which the init listener set. Success, failure and a parse error all go to the global
     * onInitResult, and functionId is not used.
     */
    public static void initSDK(String jsonParams, int functionId) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(jsonParams);
                    if (!isInit) {
                        sgInitFail();
                    } else {
                        sgInitSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sgInitFail();
                }
            }
        });
    }
    
    /**
     * Starts the SDK login check. The outcome arrives later through the login listener set in
     * onCreate and goes to the global onLoginResult.
     */
    public static void login(String jsonParams, int functionId) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCenter.checkLogin();
            }
        });
    }

    /**
     * The result comes back through logoutSuccessed and reaches Lua as onLogoutResult.
     */
    public static void logout(String jsonParams, int functionId) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCenter.logout();
            }
        });
    }
    
    public static void pay(String jsonParams, int functionId) {
        // Stored before posting, so that any pay result, including a JSON error inside the
        // runnable, finds the id.
        payCallBackHandler = functionId;
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every listed key must be present with the right type. A missing key or a
                    // wrong type throws JSONException, which reports pay failure to the stored id.
                    // Only some of the parsed values are passed to the SDK.
                    JSONObject jsonObject = new JSONObject(jsonParams);
                    String productName = jsonObject.getString("productName");
                    String productId = jsonObject.getString("productId");
                    String serverId = jsonObject.getString("serverId");
                    String serverName = jsonObject.getString("serverName");
                    String roleId = jsonObject.getString("roleId");
                    String roleName = jsonObject.getString("roleName");
                    String vipLevel = jsonObject.getString("vipLevel");
                    int roleLevel = jsonObject.getInt("roleLevel");
                    String unionName = jsonObject.getString("unionName");
                    int amount = jsonObject.getInt("amount");
                    // amount is in hundredths of the unit, and the SDK takes a float, so 650
                    // becomes 6.5.
                    float _amount = amount / 100f;
                    int currency = jsonObject.getInt("currency");
                    String notifyUrl = jsonObject.getString("notifyUrl");
                    String extInfo = jsonObject.getString("extInfo");

                    // 以‘角色ID-商品ID-当前时间’构建订单号
                    String customOrderCode = roleId + "-" + productId + "-" + System.currentTimeMillis();

                    // Each outcome resets the stored id. Code "1" is success, and any other code
                    // or a return midway is failure.
                    mCenter.pay(sAppActivity, _amount, productName, serverId, roleId, customOrderCode, extInfo,
                        new PayListener() {
                        @Override
                        public void paySuccessed(String code, String cporderid) {
                            if ("1".equals(code)) { // 支付成功
                                sgPaySuccess();
                            } else { // 支付失败
                                sgPayFail();
                            }
                        }

                        @Override
                        public void payGoBack() {
                            sgPayFail(); // 中途返回
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    sgPayFail();
                }
            }
        });
    }
    
    /**
     * Opens the SDK exit dialog. The stored id is used only if the exit listener's onSuccess calls
     * sgExit.
     */
    public static void onBackPressed(String jsonParams, int functionId) {
        exitCallBackHandler = functionId;
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCenter.exitDialog(sAppActivity);
            }
        });
    }
    
    /**
     * Sends role data to the SDK only for stateTag 0, 1 or 3. A missing stateTag defaults to -1,
     * so nothing is sent, the same as for any other value. A missing required key, or a vipLevel
     * or money that is not an int, throws; it is only logged, with no report to Lua.
     */
    public static void submitData(String jsonParams) {
        sAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(jsonParams);
                    String serverId = jsonObject.getString("serverId");
                    String serverName = jsonObject.getString("serverName");
                    String roleId = jsonObject.getString("roleId");
                    String roleName = jsonObject.getString("roleName");
                    int vipLevel = jsonObject.getInt("vipLevel");
                    String roleLevel = jsonObject.getString("roleLevel");
                    // This local userId hides the static field of the same name.
                    String userId = jsonObject.getString("userId");
                    String unionName = jsonObject.getString("unionName");
                    String createTime = jsonObject.getString("createTime");
                    int money = jsonObject.getInt("money");
                    int stateTag = -1;
                    if (jsonObject.has("stateTag")) {
                        stateTag = jsonObject.getInt("stateTag");
                    }
                    switch (stateTag) {
                    case 0:
                    case 1:
                    case 3:
                        mCenter.submitRoleInfo(serverId, serverName, roleId, roleName, roleLevel, createTime);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    public static void showAccountCenter(String jsonParams, int functionId) {
        
    }
    
    /**
     * 初始化成功 
     */
    public static void sgInitSuccess() {
        // The init result goes to the global Lua function onInitResult.
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "初始化成功");
        // Only the success path writes this extra log line. LuaHelper logs both outcomes after the
        // Lua call.
        Log.d(TAG, "initSDK : 0");
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onInitResult");
    }

    /**
     * 初始化失败
     */
    public static void sgInitFail() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_FAIL);
        table.add("msg", "初始化失败");
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onInitResult");
    }    
    
    /**
     * 登陆成功 
     * 
     * @param token - 登陆成功后返回的token
     */
    public static void sgLoginSuccess(String token) {
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "登录成功");
        table.add("token", token);
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onLoginResult");
    }

    /**
     * 登陆失败
     */
    public static void sgLoginFail() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_FAIL);
        table.add("msg", "登录失败");
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onLoginResult");
    }

    /**
     * 支付成功
     */
    public static void sgPaySuccess() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "支付成功");
        // Uses the id stored by pay. LuaHelper releases that id after the call, which is why it is
        // reset to 0 below.
        LuaHelper.callLuaFunctionWithString(table.toString(), payCallBackHandler);
        payCallBackHandler = 0;
    }

    /**
     * 支付失败
     */
    public static void sgPayFail() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_FAIL);
        table.add("msg", "支付失败");
        LuaHelper.callLuaFunctionWithString(table.toString(), payCallBackHandler);
        // Released by the call above, like in sgPaySuccess.
        payCallBackHandler = 0;
    }

    /**
     * 游戏注销
     */
    public static void sgLogout() {
        // Always reports the success code, whatever code the SDK gave for the logout.
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "游戏完全退出");
        LuaHelper.callLuaGlobalFunctionWithString(table.toString(), "onLogoutResult");
    }    

    /**
     * 游戏-第三方退出
     */
    public static void sgExit() {
        LuaTable table = new LuaTable();
        table.add("code", CODE_SUCCESS);
        table.add("msg", "第三方退出游戏");
        // Same one-shot pattern as pay: the id from onBackPressed is called, LuaHelper releases
        // it, and then it is reset.
        LuaHelper.callLuaFunctionWithString(table.toString(), exitCallBackHandler);
        exitCallBackHandler = 0;
    }
}
