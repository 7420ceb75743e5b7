/*
 * Lazily created singleton that routes JSON messages to registered SDKBase instances by name. Each
 * SDK registers itself during SDKBase.init. handlerMsg parses the "id" field, looks up the SDK
 * with that name, and hands it the whole unparsed message string, returning its reply.
 */
package com.cyletec.sdk;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// Java侧：所有lua端的消息都发送到该类（参数为{"id":"sdk0001","cmd":0,...}）
public class Lua2JavaHandler {

    public static final String TAG = "----Kestrel----";

    private HashMap<String, SDKBase> curSDKList = new HashMap<>();
    private static Lua2JavaHandler curInstance = null;
    private boolean isDebug = false;//lua=》java 通信日志

    private Lua2JavaHandler() {

    }

    public static Lua2JavaHandler getInstance() {
        if (curInstance == null) {
            curInstance = new Lua2JavaHandler();
        }
        return curInstance;
    }

    public void registerLua2Java(SDKBase sdkInstance) {
        // The first SDK registered under a name wins; later registrations with the same name are
        // ignored.
        if (!curSDKList.containsKey(sdkInstance.getSDKName())) {
            curSDKList.put(sdkInstance.getSDKName(), sdkInstance);
        }
    }


    public String handlerMsg(String paramJsonStr) {
        // Returned when parsing fails, a field is missing or empty, or no SDK matches the id.
        String curResult = "";
        try {
            if(isDebug) {
                //Lua传过来的数据
                Log.d(Lua2JavaHandler.TAG, paramJsonStr);
            }

            JSONObject jsonObj = new JSONObject(paramJsonStr);
            if (jsonObj != null) {
                // getString throws when the key is missing, and the catch below turns that into an
                // empty result.
                String id = jsonObj.getString("id");
                String cmd = jsonObj.getString("cmd");
                if (!id.isEmpty() && !cmd.isEmpty()) {
                    SDKBase curSDK = curSDKList.get(id);
                    if (curSDK != null) {
                        curResult = curSDK.handlerMessage(paramJsonStr);
                    }
                } else {
                    Log.d(Lua2JavaHandler.TAG, "Lua端发送的数据有误,必须同时包含id和cmd的值！");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return curResult;
    }


    /**
     *  设置是否打印输出日志
     *
     * @param debug 是否可打印
     */
    public void SetDebug(boolean debug) {
        this.isDebug = debug;
    }

}
