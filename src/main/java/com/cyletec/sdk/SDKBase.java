/*
 * Base class for SDK adapters driven by string messages. init stores the activity, name and
 * config, then registers the instance with Lua2JavaHandler, so messages whose "id" equals the name
 * reach handlerMessage, which subclasses override. The class also holds helpers for JSON replies,
 * broadcast receivers, UI-thread alerts and toasts, package checks, JSON-to-map conversion and
 * asset images; the helpers that touch the UI or assets do nothing until init has run.
 */
package com.cyletec.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKBase {

    /**
     * Protected, so only subclasses and classes in this package create instances.
     */
    protected SDKBase() {

    }

    protected HashMap<String, Object> curConfigInfo;//配置信息
    protected String curSDKName;// SDK唯一标识
    /**
     * Holds only the receiver from the latest registerBroadcastReceiver call, which is the one
     * unRegisterBroadcastReceiver removes.
     */
    protected BroadcastReceiver curBroadcastReceiver;

    /**
     * 处理Lua发送的消息，在子类中重写
     *
     * @param actionParam lua传过来的数据内容
     * @return 处理结果
     */
    public String handlerMessage(String actionParam) throws JSONException {
        // The base version returns an empty string, the same reply handlerMsg gives for an unknown
        // id.
        return "";
    }

    protected Activity curActivity = null;
    protected boolean isDebug = false;
    protected boolean isTest = false;
    /**
     * Set at the end of init; alert, toast and getImageFromAssetsFile check it before using
     * curActivity.
     */
    protected boolean isInited = false;

    /**
     * 初始化SDK
     *
     * @param activity   app实例
     * @param name       SDK唯一标识
     * @param configInfo 相应平台的配置数据
     */
    public void init(Activity activity, String name, HashMap<String, Object> configInfo) {
        curActivity = activity;
        // The name must be set before registering, since registerLua2Java keys the instance by
        // getSDKName.
        curSDKName = name;
        curConfigInfo = configInfo;
        Lua2JavaHandler.getInstance().registerLua2Java(this);

        isInited = true;
    }

    /**
     * 注册自定义广播
     *
     * @param action 自定义广播action标识
     */
    public void registerBroadcastReceiver(String action) {
        // Each call builds a new anonymous receiver that forwards every matching Intent to
        // onBroadcastReceive, so subclasses handle broadcasts by overriding that method; a null
        // activity or an empty action registers nothing.
        if (curActivity != null && !action.isEmpty()) {
            curBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBroadcastReceive(intent);
                }
            };

            IntentFilter myIntentFilter = new IntentFilter();
            myIntentFilter.addAction(action);
            curActivity.registerReceiver(curBroadcastReceiver, myIntentFilter);
        }
    }

    /**
     * 取消注册自定义广播
     */
    public void unRegisterBroadcastReceiver() {
        if (curActivity != null) {
            curActivity.unregisterReceiver(curBroadcastReceiver);
        }
    }


    /**
     * 自定义广播事件接收/处理函数，在继承方子类中重写相关逻辑
     *
     * @param intent action
     */
    public void onBroadcastReceive(Intent intent) {

    }

    //>>>>>>>>>>>>>>>>ACTIVITY重载方法
    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onBackPressed() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
    //>>>>>>>>>>>>>>>>ACTIVITY重载方法End


    /**
     * 设置是否打印输出日志
     *
     * @param debug 是否可打印
     */
    protected void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * 打印帮助说明
     */
    public void showManuals() {
        // Subclasses can override this to print their own usage text; the base version logs only
        // when isDebug is set, through debugLog.
        debugLog("【==使用手册==】", String.format("当前SDK--%s尚未添加使用说明/手册！", curSDKName));
    }

    /**
     * 设置是否测试模式
     *
     * @param test 是否为测试模式
     */
    protected void setTest(boolean test) {
        isTest = test;
    }

    /**
     * 获取SDK唯一标识
     *
     * @return SDK唯一标识
     */
    public String getSDKName() {
        return curSDKName;
    }

    /**
     * 获取包名
     *
     * @return 包名
     */
    public String getPackage() {
        // Falls back to "non-package" when init has not supplied an activity.
        String curResult = "non-package";
        if (curActivity != null) {
            curResult = curActivity.getPackageName();
        }
        return curResult;
    }

    /**
     * 获取configure配置
     *
     * @return 配置信息
     */
    public HashMap<String, Object> getConfigInfo() {
        return curConfigInfo;
    }

    /**
     * 生成响应Lua数据内容
     *
     * @return Lua数据内容（json格式）
     */
    protected String generateParam(int cmd, String param) {
        // An empty param leaves out the "param" key.
        String curResultFormat = "{\"id\":\"%s\",\"cmd\":%d}";
        // The value is passed through JSONObject.quote, so it appears as a quoted, escaped JSON
        // string: name "sdk0001", cmd 2 and param "ok" give {"id":"sdk0001","cmd":2,"param":"ok"}.
        // With the shorter format, String.format ignores the extra argument.
        if (!param.isEmpty()) {
            curResultFormat = "{\"id\":\"%s\",\"cmd\":%d,\"param\":%s}";
        }
        String curResult = String.format(curResultFormat, curSDKName, cmd, JSONObject.quote(param));
        return curResult;
    }

    /**
     * 将参数字符串解析为JSONObject
     *
     * @return （json格式）
     */
    protected JSONObject getParamObj(String param) {
        // Null when the string is empty or is not a valid JSON object, so callers must check
        // before use.
        JSONObject curResultObj = null;
        if (!param.isEmpty()) {
            try {
                curResultObj = new JSONObject(param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return curResultObj;
    }

    /**
     * 生成响应Lua JSONObject对象
     *
     * @return Lua JSONObject对象
     */
    protected JSONObject generateParamJsonObj(int cmd) throws JSONException {
        // Builds the same id and cmd pair as generateParam, but as an object the caller can add
        // further keys to before sending.
        JSONObject curResultObj = new JSONObject();
        curResultObj.put("id", curSDKName);
        curResultObj.put("cmd", cmd);

        return curResultObj;
    }


    /**
     * 打印日志
     *
     * @param tag 日志TAG
     * @param log 日志内容
     */
    protected void debugLog(String tag, String log) {
        if (isDebug) {
            Log.d(tag, log);
        }
    }

    /**
     * 获取当前语言标识
     *
     * @return 当前语言标识(zh)
     */
    protected String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 获取当前国家标识
     *
     * @return 当前国家标识(CN)
     */
    protected String getCurrentCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * 系统弹框提示
     *
     * @param message 提示内容
     */
    protected void alert(final String message) {
        if (isInited && curActivity != null) {
            // Dialogs must be built on the UI thread, so the work is posted there and this method
            // returns before the dialog shows.
            curActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder bld = new AlertDialog.Builder(curActivity);

                    bld.setMessage(message);
                    bld.setNeutralButton("OK", null);
                    bld.create().show();
                }
            });
        }
    }

    /**
     * 系统Toast提示
     *
     * @param message  提示内容
     * @param duration ToastLength
     */
    protected void toast(final String message, final int duration) {
        if (isInited && curActivity != null) {
            // Posted to the UI thread like alert; duration is passed straight to Toast.makeText.
            curActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(curActivity, message, duration).show();
                }
            });
        }
    }

    /**
     * 应用是否安装判断
     *
     * @param activity 当前Activity
     * @param pkName   应用包名
     * @return 是否已安装
     */
    protected boolean isAppInstalled(Activity activity, String pkName) {
        PackageInfo packageInfo;
        boolean curResult = false;
        // GET_ACTIVITIES makes the lookup also collect the package's activities; only the success
        // or failure of the lookup decides the result.
        PackageManager packageManager = activity.getPackageManager();
        try {
            // Missing packages throw NameNotFoundException, which gives false.
            packageInfo = packageManager.getPackageInfo(pkName, PackageManager.GET_ACTIVITIES);
            //packageInfo不为空说明有安装
            if (packageInfo != null) {
                curResult = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return curResult;
    }

    /**
     * Json转hashMap
     *
     * @param json jsonObj
     * @return hashMap
     */
    protected HashMap<String, Object> json2HashMap(JSONObject json) {
        HashMap<String, Object> curResult = new HashMap<>();
        // Nested objects are converted recursively and arrays stay JSONArray. JSON null values
        // come back from opt as JSONObject.NULL, so they are stored as that marker rather than
        // skipped.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {

                Object value = json.opt(key);
                if (value != null) {
                    if (value instanceof JSONObject) {
                        value = json2HashMap((JSONObject) json.get(key));
                    } else if (value instanceof JSONArray) {
                        // JSONArray保持原样
                    }
                    curResult.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSONException ends the loop, so the returned map holds only the keys read
                // before it.
                break;
            }
        }
        return curResult;
    }


    /**
     * 获取Assets文件夹下的图片
     *
     * @param fileName 图片文件名
     * @return bitmap
     */
    protected Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap bmp = null;

        // Returns null when init has not run, the asset cannot be opened, or the stream cannot be
        // decoded as an image.
        if (isInited && curActivity != null) {
            AssetManager am = curActivity.getResources().getAssets();
            InputStream is = null;
            try {
                is = am.open(fileName);
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }


}
