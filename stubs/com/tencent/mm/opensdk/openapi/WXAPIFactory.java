/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.opensdk.openapi). The SDK is served
 * only as an .aar that needs the WeChat app, and WeChat's sign-in is not rebuilt: this IWXAPI
 * plays the WeChat app. It approves a login request of a registered app and answers the way
 * WeChat does, by starting the app's <package>.wxapi.WXEntryActivity with the answer (a code it
 * makes for that request) in the intent's extras.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {
    private static final String TAG = "WeChat stand-in";

    /**
     * appId and checkSignature are ignored here; the WeChat SDK checks WeChat's signature when
     * checkSignature is true.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String mRegisteredAppId = null;

            @Override
            public boolean registerApp(String registerAppId) {
                mRegisteredAppId = registerAppId;
                Log.i(TAG, "registered app " + registerAppId);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (mRegisteredAppId == null || !(req instanceof SendAuth.Req)) {
                    return false;
                }
                SendAuth.Req authReq = (SendAuth.Req) req;
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = BaseResp.ErrCode.ERR_OK;
                resp.state = authReq.state;
                resp.code = UUID.randomUUID().toString().replace("-", "");
                Log.i(TAG, "approved " + authReq.scope + " for app " + mRegisteredAppId);
                Bundle extras = new Bundle();
                resp.toBundle(extras);
                Intent intent = new Intent();
                intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.putExtras(extras);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent.getExtras();
                if (extras == null || !extras.containsKey("_wxapi_baseresp_errcode")) {
                    return false;
                }
                // Every answer is read as a SendAuth.Resp, whatever its type.
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.fromBundle(extras);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
