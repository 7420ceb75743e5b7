/*
 * Connects the game to Google Play in-app billing through IabHelper and confirms each purchase
 * with a game server reached over HTTP. The game drives everything through setParam: a pay command
 * goes through doPay, an inventory query, the purchase flow or a consumption, and then PayCheck,
 * which registers the order (cmd 1040) and starts the PayCallback retry chain that confirms it
 * (cmd 1041). A later delivery command calls PayGiveItemSuccess (cmd 1042). One shared instance
 * holds the current SKU, consumable flag, goods data, server order number and mode flags, so only
 * the latest request is tracked. Results reach the game both through handlerMessage JSON and
 * through BridgeManage strings such as "2001|gem1".
 */
package com.cyletec.sdk.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.telvirix.lua.BridgeManage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.cyletec.sdk.LocojoySDKUtil;
import com.cyletec.sdk.SDKBase;
import com.cyletec.sdk.googlepay.util.IabHelper;
import com.cyletec.sdk.googlepay.util.IabResult;
import com.cyletec.sdk.googlepay.util.Inventory;
import com.cyletec.sdk.googlepay.util.Purchase;
import com.cyletec.sdk.googlepay.util.SkuDetails;
import com.cyletec.sdk.talkingdata.SDKTalkingData;
import com.cyletec.sdk.wechat.Base64;
import com.cyletec.sdk.wechat.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKGooglePay extends SDKBase {

    private static final String TAG = "SDKGooglePay Pay";
    private static Activity mCurrActivity = null;
    /**
     * Order number returned by the server in PayCheck; PayCallbackNet and PayGiveItemSuccess send
     * it back, so they always refer to the most recently registered order.
     */
    private String out_trade_no;// 服务器验证用到的参数
    private String nonce_str;
    private String goodsId;// 商品ID
    private String goodsName;// 商品名称
    private double money;// 商品价格
    /**
     * Set in setParam before each pay request and appended after "|" in every failure string sent
     * to the bridge.
     */
    private String payGoodsID;
    /**
     * Static and set only when a setParam JSON carries "url"; every server call posts to it, so it
     * must be set before the first purchase reaches PayCheck.
     */
    private static String url;
    /**
     * Command codes 1001 to 1003 arrive from the game in setParam's "cmd" field.
     */
    static int DoPay = 1001;
    static int RequestValidateProducts = 1002;
    static int PAY_SUCCESS_CALL_SERVER = 1003;
    /**
     * Callback codes 2001 to 2004 prefix the "code|value" strings sent through
     * BridgeManage.GooglePayCallBack; setParam only logs them if they come back in.
     */
    static int CBPaySuccess = 2001;
    static int CBPayFailed = 2002;
    static int CBEnvNoService = 2003;
    static int CBValidateProducts = 2004;
    private String pid; // 应用id
    private String rid; // 角色id

    /**
     * Created lazily by getInstance; all billing state lives on this one object.
     */
    private static SDKGooglePay curSInstance = null;
    private String packageName = "";
    /**
     * Prefixed to each product key to form the store SKU; with its initial empty value the SKU
     * equals the key as given.
     */
    private String curPkg = "";
    private GoogleApiClient mGoogleApiClient;

    private SDKGooglePay() {
    }

    /**
     * The first call creates the instance and later calls return the same one, so every caller
     * shares the current purchase state.
     */
    public static SDKGooglePay getInstance() {
        if (curSInstance == null) {
            curSInstance = new SDKGooglePay();
        }

        return curSInstance;
    }

    private IabHelper curIabHelper;
    private String curSkuProductId;
    /**
     * True for products that are consumed after purchase so they can be bought again; set per
     * request in doPay.
     */
    private boolean isConsumeProduct;
    private String curExtraData;
    /**
     * Set when an earlier, still-owned purchase is being consumed before a new one, so the consume
     * listener can show the restore message.
     */
    private boolean isConsumeInPayAction;
    private String curBase64EncodePublicKey;

    /**
     * Resets the helper and setup flag so initGooglePay always builds a fresh helper. The package
     * name it reads is sent to the server and stripped from SKUs for analytics.
     */
    @Override
    public void init(Activity activity, String sdkName, HashMap<String, Object> configInfo) {
        super.init(activity, sdkName, configInfo);

        setDebug(true);
        curIabHelper = null;
        isSetupSuccess = false;
        mCurrActivity = activity;
        this.packageName = Cocos2dxHelper.getCocos2dxPackageName();
        Log.d("SDKGooglePaypackage", packageName);
        initGooglePay();

    }

    /**
     * If the helper is busy, dispose throws, the trace is printed and the field keeps the old
     * helper.
     */
    @Override
    public void onDestroy() {
        if (curIabHelper != null) {
            try {
                curIabHelper.dispose();
                curIabHelper = null;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the billing request code goes to the helper; any other code returns false so the caller
     * can route it elsewhere.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        if (requestCode == SDKGooglePayConfig.RC_REQUEST) {
            if (curIabHelper != null) {
                result = curIabHelper.handleActivityResult(requestCode, resultCode,
                        data);
                debugLog(SDKGooglePayConfig.TAG, "onActivityResult:" + (result ? "true" : "false"));
            }
        }

        return result;
    }

    /**
     * Serves two modes chosen by isValidated: listing which configured products may be shown, or
     * continuing a purchase of curSkuProductId. doValidateProducts sets the flag and the listing
     * branch clears it; doPay does not touch it.
     */
    final private IabHelper.QueryInventoryFinishedListener onQueryInventoryFinishListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult curResult,
                                             Inventory curInventory) {
            if (curResult.isSuccess()) {
                // The flag is cleared first, so the next query result goes to the purchase branch
                // unless doValidateProducts sets it again.
                if (isValidated) {
                    isValidated = false;

                    Iterator<HashMap.Entry<String, Object>> iter = curProductsList.entrySet().iterator();
                    JSONObject paramValidateObj = new JSONObject();
                    while (iter.hasNext()) {
                        HashMap.Entry<String, Object> entry = iter.next();
                        String productName = entry.getKey();
                        // Empty keys are skipped. Each key's value is read as a boolean string; an
                        // owned product whose value is "true" is hidden. Example: {"gem1": false,
                        // "vip": true} with "vip" owned yields {"gem1":{"gem1":"gem1"}}.
                        if (!productName.isEmpty()) {
                            boolean canShow = true;
                            String sku = String.format("%s%s", curPkg, productName);
                            SkuDetails skuDetails = curInventory
                                    .getSkuDetails(sku);
                            // Ownership is looked up with the prefixed SKU, while the reply is
                            // keyed by the plain product name.
                            Purchase purchase = curInventory.getPurchase(sku);
                            // 已购买（purchase）且配置值为true的商品不再显示
                            if (purchase != null && Boolean.parseBoolean(String.valueOf(entry.getValue())))
                                canShow = false;

                            if (skuDetails != null) {
                                debugLog(SDKGooglePayConfig.TAG, skuDetails.toString());
                            }

                            // Each visible product maps to an object holding its own name as both
                            // key and value.
                            if (canShow) {
                                try {
                                    JSONObject productInfo = new JSONObject();
                                    productInfo.put(productName, productName);
                                    paramValidateObj.put(productName, productInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }


                    try {
                        // With no visible product the game gets only an alert and no 2004
                        // callback.
                        if (paramValidateObj.length() > 0) {

                            //发回有效商品列表
                            JSONObject paramJson = generateParamJsonObj(CBValidateProducts);
                            paramJson.put("param", paramValidateObj);
                            Log.d("SDKGooglePay", "231:handlerMessage(paramJson.toString());");
                            handlerMessage(paramJson.toString());
                            // The same list goes to the game twice: as JSON through handlerMessage
                            // and as "2004|{...}" through the bridge.
                            BridgeManage.GooglePayCallBack(CBValidateProducts + "|" + paramValidateObj.toString());
                        } else {
                            alert(SDKGooglePayConfig.TIPS_NO_PRODUCTS);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Purchase mode: an owned purchase of the requested SKU is handled first, so a
                    // consumable is never bought twice without being consumed.
                    Purchase curPurchase = curInventory.getPurchase(curSkuProductId);
                    if (curPurchase != null) {
                        // Consumable and still owned, so it is consumed; the consume listener then
                        // reports success and runs the server check for it.
                        if (isConsumeProduct) {
                            isConsumeInPayAction = true;
                            try {
                                curIabHelper.consumeAsync(curPurchase, onConsumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            debugLog(SDKGooglePayConfig.TAG, "本次购买的商品是可消耗的且上次交易未完成消耗，则进行消耗处理");
                        } else {
                            // 已拥有的不可重复购买商品，如同购买完成
                            onPurchaseFinishedListener.onIabPurchaseFinished(curResult, curPurchase);
                        }
                    } else {
                        // 还未拥有商品，请求进行支付
                        debugLog(SDKGooglePayConfig.TAG, "发起正常支付请求：" + curSkuProductId);
                        // Clears the helper's in-progress flag left by the query so
                        // launchPurchaseFlow does not throw IabAsyncInProgressException.
                        curIabHelper.flagEndAsync();
                        // 没有商品则购买，正常进入购买流程

                        try {
                            // The extra data passed in by doPay, the product key, becomes the
                            // developer payload of the purchase.
                            curIabHelper.launchPurchaseFlow(curActivity,
                                    curSkuProductId, SDKGooglePayConfig.RC_REQUEST,
                                    onPurchaseFinishedListener, curExtraData);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else {
                // A failed query only alerts; no failure callback reaches the game here.
                alert(curResult.toString());
            }
        }
    };

    /**
     * Handles both real purchase results and owned non-consumables passed in from the query
     * listener.
     */
    IabHelper.OnIabPurchaseFinishedListener onPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Cleared only when consumption takes over reporting, so exactly one of the two
            // listeners answers the game.
            boolean canResponse = true;
            // Defaults to the failure code, 2002; only a verified, matching, non-consumable
            // purchase raises it to 2001.
            int curCMD = 2002;

            // On a failed result, purchase may be null; it is read only when curCMD is 2001, which
            // needs success.
            if (result.isSuccess()) {
                // 成功的，进行验证，最好DeveloperPayload也进行验证----doVerifyDeveloperPayload
                if (doVerifyDeveloperPayload(purchase)) {
                    debugLog("==GooglePay==",
                            String.format("支付操作成功:%s",
                                    purchase.getSku()) + " 发起支付商品：" + curSkuProductId);
                    // A purchase for some other SKU leaves curCMD at 2002, so the game is told the
                    // payment failed.
                    if (purchase.getSku().equals(curSkuProductId)) {
                        // Consumables are reported later by onConsumeFinishedListener once
                        // consumption finishes.
                        if (isConsumeProduct) {
                            canResponse = false;
                            try {
                                curIabHelper.consumeAsync(purchase, onConsumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            debugLog("==GooglePay==", "可重复购买商品，后台进行消耗！");
                        } else {
                            curCMD = 2001;
                            debugLog("==GooglePay==", "不可重复购买商品，给游戏发送完成交易请求！");
                        }
                    }
                } else {
                    // 验证因异常而失败
                    alert("Woop! illegal operation!");
                }

            } else {
                // 支付操作失败
                BridgeManage.GooglePayCallBack(CBPayFailed + "|" + payGoodsID);
            }

            debugLog("==GooglePay==", result.getMessage());

            // Failures send the 2002 JSON through handlerMessage, and the failed-result branch
            // above has already sent "2002|payGoodsID" through the bridge.
            if (canResponse) {
                try {
                    JSONObject paramJson = generateParamJsonObj(curCMD);
                    // The reported value is the text after the last dot of the SKU, so
                    // "com.game.gem1" becomes "gem1".
                    if (curCMD == 2001)
                        paramJson.put("param", LocojoySDKUtil.getInstance().getLastPartValueFromSplit(purchase.getSku(), "\\."));
                    Log.d("SDKGooglePay", "305:handlerMessage(paramJson.toString());");
                    handlerMessage(paramJson.toString());
                    if (curCMD == 2001)
                        BridgeManage.GooglePayCallBack(CBPaySuccess + "|" + paramJson.get("param"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    //支付成功后验证、消耗消息，本逻辑为产品消耗——即可多次支付
    private IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Runs after every consumption, both for a new purchase and for one left owned by an
        // earlier session. On success it reports pay success and starts the server check; on
        // failure it reports failure to both channels.
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            try {
                if (result.isSuccess()) {
                    debugLog(SDKGooglePayConfig.TAG, "消耗商品成功！ 是否上次交易未处理订单:" + (isConsumeInPayAction ? "true" : "false"));
                    // When an old purchase was consumed, it clears the flag and busy state and
                    // shows the restore toast; the game is still sent a success for that SKU.
                    if (isConsumeInPayAction) {
                        isConsumeInPayAction = false;
                        debugLog(SDKGooglePayConfig.TAG, "完成上次交易物品消耗操作！启动交易操作");
                        curIabHelper.flagEndAsync();
                        toast(SDKGooglePayConfig.TIPS_RESOTRE_SUCCESS, Toast.LENGTH_LONG);

                    }

                    // The param is the last dot-separated part of the consumed SKU, as in the
                    // purchase listener.
                    JSONObject paramJson = generateParamJsonObj(SDKGooglePayConfig.CMD_RESPONSE_PAY_SUCCESS);
                    paramJson.put("param", LocojoySDKUtil.getInstance().getLastPartValueFromSplit(purchase.getSku(), "\\."));
                    Log.d("SDKGooglePay", "337:handlerMessage(paramJson.toString());");
                    handlerMessage(paramJson.toString());
                    debugLog(SDKGooglePayConfig.TAG, String.format("消耗物品:%s 成功", purchase.getSku()));

                    /************************************
                     * 服务器验证
                     */
                    final Purchase checkPurchase = purchase;
                    // PayCheck makes blocking HTTP calls, so it runs on its own thread. It uses
                    // goodsId, goodsName and money from the latest setParam with this purchase's
                    // token.
                    new Thread() {
                        public void run() {
                            PayCheck(goodsId, goodsName, money,checkPurchase.getToken());
                        }
                    }.start();
                    /************************************/

                } else {
                    // A failed consumption reports failure through both handlerMessage and the
                    // bridge.
                    Log.d("SDKGooglePay", "341:handlerMessage(generateParamJsonObj(SDKGooglePayConfig.CMD_RESPONSE_PAY_FAILED).toString());");
                    handlerMessage(generateParamJsonObj(SDKGooglePayConfig.CMD_RESPONSE_PAY_FAILED).toString());
                    debugLog(SDKGooglePayConfig.TAG, String.format("消耗物品:%s 失败 : %s", purchase.getSku(), result.toString()));
                    BridgeManage.GooglePayCallBack(CBPayFailed + "|" + payGoodsID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns true for every purchase, so each successful result passes this check.
     */
    public boolean doVerifyDeveloperPayload(Purchase p) {
        return true;
    }

    /**
     * True while an inventory query is for the product list, false while it serves a purchase.
     */
    private boolean isValidated = false;// 支付过程中进行支付列表查询-true，支付-false
    /**
     * Product key to a value read as a boolean "hide when owned" flag; replaced on each validate
     * request from setParam.
     */
    private HashMap<String, Object> curProductsList = new HashMap<String, Object>();

    /**
     * The activity must be a FragmentActivity, since the cast throws otherwise; connection
     * failures reach an empty listener and are ignored.
     */
    private void initGoogleService() {
        mGoogleApiClient = new GoogleApiClient.Builder(curActivity)
                .enableAutoManage((FragmentActivity) curActivity,
                        10086,
                        new GoogleApiClient.OnConnectionFailedListener() {

                            @Override
                            public void onConnectionFailed(ConnectionResult arg0) {
                            }

                        }).addApi(Drive.API).addScope(Drive.SCOPE_FILE).build();
    }

    /**
     * Lets a setup that finishes late resume the request that triggered it.
     */
    private int curAction = SDKGooglePayConfig.ACTION_NONE;// 当前操作：0为无，1为验证商品，2为支付尝试
    private boolean isSetupSuccess = false;

    /**
     * Setup is asynchronous: isSetupSuccess turns true only in the listener, and until then doPay
     * reports no service and doValidateProducts retries setup.
     */
    private void initGooglePay() {
        // Skipped once a helper exists and setup has succeeded, so repeated calls do not rebuild
        // it.
        if (curIabHelper == null || !isSetupSuccess) {
            try {
                curBase64EncodePublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
                Log.d("initGooglePay", curBase64EncodePublicKey);
                curIabHelper = new IabHelper(curActivity, curBase64EncodePublicKey, this);
                curIabHelper.enableDebugLogging(isDebug,
                        SDKGooglePayConfig.TAG);

                curIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            isSetupSuccess = true;
                            debugLog(SDKGooglePayConfig.TAG, "GooglePay初始化成功！");

                            // Only a pending product validation is resumed; a pending purchase is
                            // just logged and must be requested again.
                            switch (curAction) {
                                case SDKGooglePayConfig.ACTION_VALIDATE_PRODUCTS:
                                    doValidateProducts();
                                    break;
                                case SDKGooglePayConfig.ACTION_PURCHASE:
                                    Log.d("SDKGooglePay", "161:handlerMessage(curJsonStr)");
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // On setup failure the game always gets the no-service message and a
                            // toast; the alert shows only if a request was waiting.
                            if (curAction != SDKGooglePayConfig.ACTION_NONE)
                                alert(SDKGooglePayConfig.TIPS_NO_ENV);
                            try {
                                JSONObject paramJson = generateParamJsonObj(SDKGooglePayConfig.CMD_RESPONSE_ENV_NO_SERVICE);
                                Log.d("SDKGooglePay", "173:handlerMessage(paramJson.toString())");
                                handlerMessage(paramJson.toString());

                                // The listener may run off the UI thread, so the toast is posted
                                // to it.
                                mCurrActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SDKGooglePay.mCurrActivity, "please install google framework", Toast.LENGTH_SHORT).show();
                                    }
                                });


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entry point for game commands. "cmd" must be a JSON integer: the value is cast to int, so a
     * string throws ClassCastException, which this method does not catch. Missing fields throw
     * JSONException, which stops the command after a printed trace.
     */
    public void setParam(String json) {
        try {
            JSONObject mjson = new JSONObject(json);
            // The url is optional on any command; once set it stays for all later calls.
            String jsUrl = mjson.optString("url", null);
            if (jsUrl != null) {
                SDKGooglePay.url = jsUrl;
                Log.d(TAG, "pay url is " + url);
            }
            Log.d("SDKGooglePay", "cmd: " + mjson.get("cmd"));
            int mCmd = (int) mjson.get("cmd");
            if (mCmd == SDKGooglePay.DoPay) {
                Log.d("SDKGooglePay", "发起商品购买请求");
                String productKey = mjson.get("productKey").toString();
                // Must be a JSON boolean for the cast to work.
                boolean isConsumeProduct = (boolean) mjson
                        .get("isConsumeProduct");
                // 应用id
                pid = mjson.get("pId").toString();
                // 角色id
                rid = mjson.get("rId").toString();
                // The product key doubles as the goods id for the server and the later delivery
                // check, and as the purchase payload.
                goodsId = productKey;
                goodsName = mjson.get("goodsName").toString();
                money = mjson.getDouble("money");

                payGoodsID = "shibai";
                doPay(productKey, productKey, isConsumeProduct);
            } else if (mCmd == SDKGooglePay.RequestValidateProducts) {
                Log.d("SDKGooglePay", "请求可购买商品列表");
                // Replaces the product map used by the listing branch of the query listener.
                curProductsList = json2HashMap(mjson.getJSONObject("products"));
                doValidateProducts();
            } else if (mCmd == SDKGooglePay.CBPaySuccess) {
                Log.d("SDKGooglePay", "支付成功");
            } else if (mCmd == SDKGooglePay.CBPayFailed) {
                Log.d("SDKGooglePay", "支付失败");
            } else if (mCmd == SDKGooglePay.CBEnvNoService) {
                Log.d("SDKGooglePay", "没有登录google账号/google服务框架");
            } else if (mCmd == SDKGooglePay.CBValidateProducts) {
                Log.d("SDKGooglePay", "返回有效商品列表");
            } else if (mCmd == SDKGooglePay.PAY_SUCCESS_CALL_SERVER) {

                Log.d(TAG, "oldgoodsId: " + goodsId + " goodsId: "
                        + mjson.get("goodsId").toString());
                // Delivery is confirmed only when the id matches the latest pay request; the HTTP
                // call runs on its own thread.
                if (goodsId.equals(mjson.get("goodsId").toString())) {
                    new Thread() {
                        public void run() {
                            PayGiveItemSuccess();
                        }
                    }.start();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the SKU, consumable flag and payload, then starts an inventory query whose listener
     * decides between consuming, reusing an owned item or buying.
     */
    public void doPay(String skuProductId, String extraData,
                      boolean isConsumeProduct) {
        // The action is reset and then set to purchase; the SKU prefix and flags are stored in
        // between, before any helper check.
        curAction = SDKGooglePayConfig.ACTION_NONE;
        curSkuProductId = String.format("%s%s", curPkg, skuProductId);
        this.isConsumeProduct = isConsumeProduct;
        curExtraData = extraData;
        curAction = SDKGooglePayConfig.ACTION_PURCHASE;
        debugLog(
                SDKGooglePayConfig.TAG,
                String.format("尝试发起支付：%s - %s", curSkuProductId,
                        isConsumeProduct ? "true" : "false"));
        // Without a ready helper the game gets the no-service JSON; the framework-install bridge
        // callback fires only when setup has not succeeded.
        if (curIabHelper == null || !isSetupSuccess) {
            debugLog(SDKGooglePayConfig.TAG, "发起支付--异常！");
            if (!isSetupSuccess) {
                BridgeManage.GoogleFrameworkInstallCallBack("");
            }
            try {
                JSONObject paramJson = generateParamJsonObj(SDKGooglePayConfig.CMD_RESPONSE_ENV_NO_SERVICE);
                Log.d("SDKGooglePay", "426:handlerMessage(paramJson.toString());");
                handlerMessage(paramJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Clears any leftover busy flag, since the query throws
                // IabAsyncInProgressException while another operation is marked running.
                curIabHelper.flagEndAsync();
                curIabHelper
                        .queryInventoryAsync(onQueryInventoryFinishListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets list mode before checking readiness, so a setup started here resumes validation from
     * its listener.
     */
    public void doValidateProducts() {
        curAction = SDKGooglePayConfig.ACTION_VALIDATE_PRODUCTS;
        isValidated = true;
        if (curIabHelper == null || !isSetupSuccess) {
            initGooglePay();
        } else {

            // The query is posted to the UI thread, since setParam may be called from another
            // thread.
            curActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    curIabHelper.flagEndAsync();
                    try {
                        curIabHelper.queryInventoryAsync(onQueryInventoryFinishListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Posts to the UI thread because the server methods that call it run on background threads.
     */
    public void showMessage(final String message) {
        mCurrActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SDKGooglePay.mCurrActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registers the purchase with the server (cmd 1040) and, on result 1000, stores the order
     * number, reports analytics and starts the confirmation retries. Every other outcome,
     * including exceptions, falls through to the "2002|payGoodsID" failure at the end.
     */
    public void PayCheck(String goodsID, String goodsName, double money,String token) {
        try {
            // Round-trips the name through UTF-8; for text without unpaired surrogates the result
            // equals the input.
            goodsName = new String(goodsName.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        byte[] buf;
        try {
            // Fields read from the latest setParam pay command and from the Cocos2d-x package
            // name; the token ties the order to the Google purchase.
            JSONObject paramsJson = new JSONObject();
            paramsJson.put("cmd", "1040");
            paramsJson.put("productId", goodsID); // 商品ID,唯一标识
            paramsJson.put("body", goodsName); // 商品描述
            paramsJson.put("total_fee", "" + money); // 总金额
            paramsJson.put("device", BridgeManage.getCurAndroidId());// 设备唯一标识
            paramsJson.put("channel", "0");
            paramsJson.put("packagename", packageName);//游戏包名
            paramsJson.put("token", token);
            paramsJson.put("pId", pid); //应用ID
            paramsJson.put("rId", rid); //角色ID
            Log.d(TAG, "paramsJson:" + paramsJson.toString());
            try {
                // The request body is "data=" followed by the Base64 of the JSON, and the reply is
                // Base64 that decodes to JSON.
                String parMessage = Base64.encode(paramsJson.toString());
                byte[] buf_old = Util.httpPost(url, "data=" + parMessage);
                buf = Base64.decode(buf_old);
                // An empty or missing reply shows "Error-03"; JSON without "result" shows the
                // server's "retmsg", and if that is also missing the thrown exception leads to
                // "Error-04".
                if (buf != null && buf.length > 0) {
                    String content = new String(buf);
                    Log.e("get server pay params:", content);

                    JSONObject json = new JSONObject(content);
                    if (json != null && json.has("result")) {
                        int result = (int) json.get("result");
                        // 1000 is the only accepted result; the cast needs "result" to be a JSON
                        // integer, or the exception path runs.
                        if (result == 1000) {

                            Log.d(TAG, "发起支付验证");


                            out_trade_no = json.getString("out_trade_no");
                            // Strips the package prefix for analytics: package "com.x.game" and
                            // goods "com.x.game.gem1" give "gem1"; goods without the prefix pass
                            // unchanged.
                            String mIapId = goodsID.replace(packageName + ".", "");
                            Log.d("SDKGooglePay", "mIapId:" + mIapId);
                            SDKTalkingData.getInstance().doSetPay(out_trade_no, mIapId, money, money);
                            // Returns right after starting the retries so the failure callback
                            // below is skipped; success is then reported only by PayCallbackNet.
                            PayCallback(0);
                            return;
                        } else {
                            Log.d(TAG, "本地服务器验证未通过-faqi");
                            showMessage("Check Server Result Faild 01:" + result);
                        }
                    } else {
                        Log.d(TAG, "返回错误" + json.getString("retmsg"));
                        showMessage("Check Result Error" + json.getString("retmsg"));
                    }
                } else {
                    Log.d(TAG, "服务器请求错误-03");
                    showMessage("Check Server Error-03");
                }
            } catch (Exception e) {
                Log.d(TAG, "服务器请求错误-04  " + e.getMessage());
                showMessage("Check Server Error-04");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BridgeManage.GooglePayCallBack(CBPayFailed + "|" + payGoodsID);
    }

    /**
     * Makes one confirmation request (cmd 1041) for the stored order and returns true only when
     * the server answers 1000 and code is 0. Then it sends "2001|productId" with the server's
     * productId and marks the order paid in analytics. isShowMessage decides whether failures also
     * show a toast.
     */
    public boolean PayCallbackNet(int code, boolean isShowMessage) {
        Log.d(TAG, "PayCallback:" + code);
        String s = CBPayFailed + "|" + payGoodsID;
        // 返回服务器端验证
        byte[] buf2;

        boolean isSuccess = false;
        try {
            JSONObject paramsJson2 = new JSONObject();
            paramsJson2.put("cmd", 1041);
            paramsJson2.put("out_trade_no", out_trade_no);
            paramsJson2.put("pId", pid);

            Log.d(TAG, "PayCallback:" + paramsJson2.toString());
            try {
                String par2Message = Base64.encode(paramsJson2.toString());
                byte[] buf2_old = Util.httpPost(url, "data=" + par2Message);
                buf2 = Base64.decode(buf2_old);
                if (buf2 != null && buf2.length > 0) {
                    String content2 = new String(buf2);
                    Log.e("server proving params:", content2);
                    JSONObject json2 = new JSONObject(content2);
                    if (json2 != null && json2.has("result")) {
                        int result2 = (int) json2.get("result");
                        // With result 1000 but a nonzero code, nothing is sent and false is
                        // returned, so the retry chain keeps trying.
                        if (result2 == 1000) {
                            if (code == 0) {
                                String Result = CBPaySuccess + "|" + json2.getString("productId");
                                SDKTalkingData.getInstance().doSetPaySuccess(out_trade_no);
                                BridgeManage.GooglePayCallBack(Result);
                                isSuccess = true;
                            }
                        } else {
                            Log.d(TAG, "本地服务器验证未通过-yanzheng");
                            if (isShowMessage)
                                showMessage("Callback Server Result Faild 02:" + result2);
                        }
                    } else {
                        Log.d(TAG, "返回错误" + json2.getString("retmsg"));
                        if (isShowMessage)
                            showMessage("Callback Result Error" + json2.getString("retmsg"));
                    }
                } else {
                    Log.d(TAG, "服务器请求错误-01");
                    if (isShowMessage)
                        showMessage("Callback Server Error-01");
                }
            } catch (Exception e) {
                Log.d(TAG, "服务器请求错误-02");
                if (isShowMessage)
                    showMessage("Callback Server Error-02");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Retries confirmation quietly, one attempt per 1.5 s: index runs from 0 to 30, which is 31
     * attempts over about 46.5 s plus request time. After that it sends the failure callback.
     */
    public void PayCallbackNext(final int code, final int index) {
        if (index > 30) {
            BridgeManage.GooglePayCallBack(CBPayFailed + "|" + payGoodsID);
            return;
        }
        // Each attempt gets its own Timer; the task cancels it first so the one-shot timer's
        // thread ends.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                timer.cancel();
                if (!PayCallbackNet(code, false)) {
                    PayCallbackNext(code, index + 1);
                }
            }
        };
        timer.schedule(task, 1500l);
    }

    /**
     * Starts the retry chain at index 0; PayCheck calls it with code 0 after the server accepts
     * the order.
     */
    public void PayCallback(int code) {
        PayCallbackNext(code, 0);
    }

    /**
     * A three-step chain: a quiet attempt after 3 s, then PayCallback2 after another 10 s, then
     * PayCallback3 after 10 s more, which sends the failure callback if that last attempt also
     * fails.
     */
    public void PayCallback1(final int code) {
        TimerTask task = new TimerTask() {
            public void run() {
                if (!PayCallbackNet(code, false)) {
                    PayCallback2(code);
                }
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 3000l);
    }

    /**
     * Second step of the chain; failures from here on show a toast.
     */
    public void PayCallback2(final int code) {
        TimerTask task = new TimerTask() {
            public void run() {
                if (!PayCallbackNet(code, true)) {
                    PayCallback3(code);
                }
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 10000l);
    }

    /**
     * Last step of the chain: a failed attempt sends "2002|payGoodsID" to the bridge.
     */
    public void PayCallback3(final int code) {
        TimerTask task = new TimerTask() {
            public void run() {
                if (!PayCallbackNet(code, true)) {
                    String s = CBPayFailed + "|" + payGoodsID;
                    BridgeManage.GooglePayCallBack(s);
                }
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 10000l);
    }

    /**
     * Tells the server (cmd 1042) that the item for the stored order was delivered; only problems
     * are shown, as toasts, and nothing is sent to the game.
     */
    public void PayGiveItemSuccess() {
        Log.d(TAG, "PayGiveItemSuccess");

        try {
            JSONObject paramsJson = new JSONObject();
            paramsJson.put("cmd", 1042);
            paramsJson.put("out_trade_no", out_trade_no);
            paramsJson.put("pId", pid);
            paramsJson.put("rId", rid);

            Log.d(TAG, "PayGiveItemSuccess:" + paramsJson.toString());

            try {
                String parMessage = Base64.encode(paramsJson.toString());
                byte[] buf_old = Util.httpPost(url, "data=" + parMessage);
                byte[] buf = Base64.decode(buf_old);
                if (buf != null && buf.length > 0) {
                    String content = new String(buf);
                    Log.e("server proving params:", content);
                    JSONObject json = new JSONObject(content);
                    if (json != null && json.has("result")) {
                        int result = (int) json.get("result");
                        // A 1000 result is silent; any other code is shown with its value.
                        if (result != 1000) {
                            Log.d(TAG, "本地服务器验证未通过-wancheng");
                            showMessage("GiveItemSuccess Server Result Faild 03:" + result);
                        }
                    } else {
                        // A reply without "result" shows "retmsg"; if that key is missing too, the
                        // exception leads to the "Error-06" toast.
                        Log.d(TAG, "返回错误" + json.getString("retmsg"));
                        showMessage("GiveItemSuccess Result Error" + json.getString("retmsg"));
                    }
                } else {
                    Log.d(TAG, "服务器请求错误-05");
                    showMessage("GiveItemSuccess Server Error-05");
                }
            } catch (Exception e) {
                Log.d(TAG, "服务器请求错误-06");
                showMessage("GiveItemSuccess Server Error-06");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
