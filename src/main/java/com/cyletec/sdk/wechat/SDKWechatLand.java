/*
 * Sends a WeChat login request and passes the auth code it gets back to BridgeManage. init must
 * run before setParam or handleIntent, because both use the API object that init creates, and
 * getInstance supplies the one shared instance. The answer comes in later through handleIntent,
 * which hands it to onResp on this object.
 */
package com.cyletec.sdk.wechat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telvirix.lua.BridgeManage;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat login helper; WeChat answers through the app's wxapi.WXEntryActivity, which hands its
 * intent to handleIntent.
 */
public class SDKWechatLand implements IWXAPIEventHandler
{
    private static final String TAG = "SDKWechat Land";

    /**
     * The same app id is used to create the API object and to register the app.
     */
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI mWxApi;

    /**
     * Created the first time getInstance is called.
     */
    private static SDKWechatLand curInstance = null;

    private static Activity mCurrActivity = null;//curActivity

    private SDKWechatLand(){

    }

    public static SDKWechatLand getInstance(){
        if (curInstance == null){
            curInstance = new SDKWechatLand();
        }
        return curInstance;
    }

    public void init(Activity activity, String sdkName)
    {
        //初始化Activitiy
        mCurrActivity = activity;
        mWxApi = WXAPIFactory.createWXAPI(mCurrActivity, WECHAT_APP_ID, true);
        mWxApi.registerApp(WECHAT_APP_ID);
    }

    //-- 调用微信登录
    public void setParam(String params)
    {
        SendAuth.Req req = new SendAuth.Req();
        // The request asks for the user-info scope, and its state is always wechat_land.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_land";
        mWxApi.sendReq(req);
    }

    //-- 微信回调入口(WXEntryActivity)
    public void handleIntent(Intent intent)
    {
        mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req)
    {
    }

    @Override
    public void onResp(BaseResp resp)
    {
        // Only a successful auth response passes its code on; any error code or other response
        // type is only logged, so nothing is sent back to BridgeManage on cancel or denial.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp)
        {
            Log.e(TAG, "登录成功");
            BridgeManage.WechatLandCallBack(((SendAuth.Resp) resp).code);
        }
        else
        {
            Log.e(TAG, "登录取消或拒绝: " + resp.errCode);
        }
    }
}
