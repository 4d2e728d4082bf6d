/*
 * Shared Java side of the Lua bridge. It holds the Cocos2dx activity set by init and delivers
 * results to Lua on the GL thread, either to a one-shot function id, to a retained id or to a
 * global function by name. Its entry points for Lua (expansion paths, phone info, app signature)
 * work on the UI thread, build a LuaTable and hand its text to one of the three call methods. init
 * must run before any other method, since each one reads appActivity. The noLog flag is shared
 * between getBririrex and callLuaFunctionWithString and keeps exactly the next one-shot call out
 * of the log.
 */
package com.bririrex.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 公共访问类
 */
public class LuaHelper {
    
    /**
     * Set by init and null before that, so every method that reads it needs init to have run.
     */
    protected static Cocos2dxActivity appActivity;
    
    /**
     * One-shot flag. When true, the next callLuaFunctionWithString skips logging and clears the
     * flag. It is read and cleared on the calling thread, not inside the posted runnable.
     */
    private static boolean noLog = false;
    
    /**
     * Expansion file version used by getExpansionPath.
     */
    protected static String EXPANSION_VERSION_CODE = "1";
    /**
     * With "/" as the separator this is "/Android/obb/".
     */
    public static final String EXP_PATH =
            File.separator + "Android" + File.separator + "obb" + File.separator;
    
    public static void init(Cocos2dxActivity app) {
        appActivity = app;
    }
    
    /**
     * Example: true, "1" and package com.example.game give "main.1.com.example.game.obb"; false
     * gives "patch.1.com.example.game.obb".
     */
    public static String getExpansionAPKFileName(boolean mainFile, String versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." +
                appActivity.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(String expansionFileName) {
        return LuaHelper.getSaveFilePath() + File.separator + expansionFileName;
    }
    
    /**
     * Builds storage root, then Android/obb, then the package name. A root of
     * "/storage/emulated/0" gives "/storage/emulated/0/Android/obb/com.example.game".
     */
    public static String getSaveFilePath() {
        File root = Environment.getExternalStorageDirectory();
        return root.toString() + LuaHelper.EXP_PATH + appActivity.getPackageName();
    }
    
    /**
     * 获取扩展文件路径
     * 
     * @param jsonParams - json format parameters.
     */
    public static void getExpansionPath(String jsonParams, int functionId) {
        // Sends versionCode, main and patch to functionId as a one-shot call, so Lua must pass a
        // fresh function for each request.
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(jsonParams);

                    // The version comes only from EXPANSION_VERSION_CODE. The JSON is parsed only
                    // to validate it. If it is malformed, the function gets an empty table.
                    String versionCode = LuaHelper.EXPANSION_VERSION_CODE;

                    LuaTable data = new LuaTable();
                    data.add("versionCode", versionCode);
                    String main = LuaHelper.generateSaveFileName(getExpansionAPKFileName(true, versionCode));
                    data.add("main", main);
                    String patch = LuaHelper.generateSaveFileName(getExpansionAPKFileName(false, versionCode));
                    data.add("patch", patch);
                    
                    LuaHelper.callLuaFunctionWithString(data.toString(), functionId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LuaHelper.callLuaFunctionWithString(new LuaTable().toString(), functionId);
                }
            }
        });
    }
    
    /**
     * 获取机器信息
     */
    public static void loadPhoneInfo() {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LuaTable data = new LuaTable();
                // imei and deviceId both carry the same getDeviceID value.
                data.add("imei", CommonUtil.getDeviceID(appActivity));
                data.add("deviceId", CommonUtil.getDeviceID(appActivity));
                data.add("mac", CommonUtil.getMacID(appActivity));
                data.add("resolution", CommonUtil.getResolution(appActivity));
                data.add("os", "android");
                data.add("osVersion", Build.VERSION.RELEASE);
                data.add("model", Build.MODEL);
                // Sent to a global function by name, so Lua passes no id and the function stays
                // usable for later calls.
                LuaHelper.callLuaGlobalFunctionWithString(data.toString(), "setPhoneInfos");
            }
        });
    }
    
    /**
     * 由Java调用 / 一次性调用的lua函数
     *
     * @param data - 将要返回给LUA的String参数
     * @param functionId - Lua function ID ,通过引用计数法
     */
    public static void callLuaFunctionWithString(final String data, final int functionId) {
        // Lua is called on the GL thread. The function id is released right after the call, so it
        // must not be used again. For repeated calls use callLuaRetainFunctionWithString.
        // A noLog set just before this call keeps this one message out of the log.
        final boolean logged = !noLog;
        // Cleared before posting, so the flag covers only this call.
        noLog = false;
        appActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, data);
                // The id is released after the call, so each id works once. Calling it again with
                // the same id reaches a released function.
                Cocos2dxLuaJavaBridge.releaseLuaFunction(functionId);
                if (logged) {
                    LuaHelper.log(data);
                }
            }
        });
    }

    /**
     * 由Java调用 / 可重复使用的lua函数（保留）
     *
     * @param data - 将要返回给LUA的String参数
     * @param functionId - Lua function ID ,通过引用计数法
     */
    public static void callLuaRetainFunctionWithString(final String data, final int functionId) {
        // Same as callLuaFunctionWithString, but the function is kept for later calls and the data
        // is always logged.
        appActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, data);
                LuaHelper.log(data);
            }
        });
    }

    /**
     * 由Java调用 / 可重复使用的lua函数（保留）
     * 
     * @param data - 将要返回给LUA的String参数
     * @param functionName - Lua function 全局名称
     */
    public static void callLuaGlobalFunctionWithString(final String data, final String functionName) {
        appActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The function is looked up by name on each call, so there is nothing to release.
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(functionName, data);
                LuaHelper.log(data);
            }
        });
    }
    
    /**
     * Null text is dropped. Any other text goes to the debug log under the tag SDKHelper.
     */
    protected static void log(String text) {
        if(null == text) {
            return;
        }
        Log.d("SDKHelper", text);
    }
    
    /**
     * 获得运行中的apk进程名称
     * 
     * @return 当前进程名称，找不到时为空字符串
     */
    private static String getAppProcessName() {
        // Matches the current pid against the running processes. getBririrex uses the result as
        // the package to look up, so it matches only when the process name equals the package
        // name.
        Context context = LuaHelper.appActivity.getContext();

        // 当前应用pid
        int pid = android.os.Process.myPid();
        // 任务管理类
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // 遍历所有应用
        List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == pid)// 得到当前应用
                return info.processName;// 返回进程名
        }
        return "";
    }

    /**
     * 获得签名
     * 
     * @param jsonParams
     */
    public static void getBririrex(String jsonParams, int functionId) {
        // Collects the signatures of the installed package whose name equals the current process
        // name. If no package matches, the table has no signature key.
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(jsonParams);

                    String packageName = LuaHelper.getAppProcessName();
                    Context context = LuaHelper.appActivity.getContext();

                    List<PackageInfo> apps = context.getPackageManager()
                            .getInstalledPackages(PackageManager.GET_SIGNATURES);
                    Iterator<PackageInfo> iter = apps.iterator();
                    StringBuilder builder = new StringBuilder();

                    LuaTable table = new LuaTable();

                    // Scans every installed package. Package names are unique, so at most one
                    // matches, and builder holds that package's signatures joined in their
                    // char-string form.
                    while (iter.hasNext()) {
                        PackageInfo packageinfo = iter
                                .next();
                        String infoPackageName = packageinfo.packageName;

                        if (infoPackageName.equals(packageName)) {
                            for (Signature signature : packageinfo.signatures) {
                                builder.append(signature.toCharsString());
                            }
                            table.add("signature", builder.toString());
                        }
                    }

                    // 签名不写入日志
                    LuaHelper.noLog = true;
                    // This call reads and clears the noLog set just above before posting, so only
                    // this message stays out of the log. The empty table sent from the catch path
                    // is logged.
                    LuaHelper.callLuaFunctionWithString(table.toString(), functionId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LuaHelper.callLuaFunctionWithString(new LuaTable().toString(), functionId);
                }
            }
        });
    }

    /**
     * 检查签名
     * 
     * @param packageName
     */
    public static void CheckSignature(String packageName) {
        // Reads the first signing certificate of packageName and passes it to getPublicKey. A
        // package that is not installed gives null bytes and so a null key.
        Context context = LuaHelper.appActivity.getContext();
        byte[] sign = getSign(context, packageName);
        getPublicKey(sign);
    }
    
    /**
     * Returns the bytes of the first signature of the installed package with this name, or null if
     * no package matches.
     */
    private static byte[] getSign(Context context, String packageName) {
        byte[] origin = null;
        List<PackageInfo> apps = context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_SIGNATURES);
        Iterator<PackageInfo> iter = apps.iterator();
        StringBuilder builder = new StringBuilder();

        while (iter.hasNext()) {
            PackageInfo packageinfo = iter.next();
            String infoPackageName = packageinfo.packageName;
            if (!infoPackageName.equals(packageName)) {
                continue;
            }
            
            for (Signature signature : packageinfo.signatures) {
                builder.append(signature.toCharsString());
            }
            
            // Only signatures[0] is returned, so with several signers the rest are ignored.
            origin = packageinfo.signatures[0].toByteArray();
            break;
        }
        
        return origin;
    }
    
    /**
     * Parses the bytes as an X.509 certificate and returns the text of its public key, or null if
     * there are no bytes (the package is not installed) or parsing fails.
     */
    private static String getPublicKey(byte[] sign) {
        String result = null;
        if (sign == null) {
            return result;
        }
        try {
            // Malformed bytes throw CertificateException, which is logged and leaves result null.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(new ByteArrayInputStream(sign));
            PublicKey key = cert.getPublicKey();
            result = key.toString();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return result;
    }
}
