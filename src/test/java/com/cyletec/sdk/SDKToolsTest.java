/*
 * Tests SDK helpers against a started game: Lua2JavaHandler routing by id, SDKBase utilities on
 * the registered SDKGooglePay, LocojoySDKUtil's app and device queries, and UtilSecurity's
 * purchase checks, key recovery, mixing and hashing. Each case sets its own inputs on the
 * Robolectric app, such as Wi-Fi info, the phone-state permission and RSA keys, then compares the
 * result with what the app or platform reports.
 */
package com.cyletec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.cyletec.sdk.googlepay.SDKGooglePay;
import com.telvirix.lua.AppActivity;
import com.telvirix.lua.GameHost;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SDKToolsTest {
    private final LocojoySDKUtil util = LocojoySDKUtil.getInstance();
    private final UtilSecurity security = util.getSecurity();

    @Test
    public void handlerRoutesByIdAndAnswersEmptyOtherwise() {
        GameHost.startGame();
        // An SDKBase initialised with id sdkTest and a null activity is already routable by that
        // id.
        new SDKBase() {
            @Override
            public String handlerMessage(String actionParam) {
                return "got " + actionParam;
            }
        }.init(null, "sdkTest", null);
        Lua2JavaHandler handler = Lua2JavaHandler.getInstance();
        // The handler hands the whole incoming JSON to handlerMessage, not just a part of it.
        assertEquals("got {\"id\":\"sdkTest\",\"cmd\":5}", handler.handlerMsg("{\"id\":\"sdkTest\",\"cmd\":5}"));
        assertEquals("", handler.handlerMsg("{\"id\":\"sdk101\",\"cmd\":1}"));
        // An unknown id, a missing id or cmd, an empty id or cmd, and non-JSON text all answer ""
        // without throwing; each text also serves as the assertion message.
        for (String bad : new String[] {"{\"id\":\"sdk404\",\"cmd\":1}", "{\"cmd\":1}", "{\"id\":\"sdkTest\"}",
                "{\"id\":\"\",\"cmd\":1}", "{\"id\":\"sdkTest\",\"cmd\":\"\"}", "not json"}) {
            assertEquals(bad, "", handler.handlerMsg(bad));
        }
    }

    @Test
    public void sdkBaseHelpersOnTheRegisteredGooglePay() throws Exception {
        AppActivity activity = GameHost.startGame().get();
        SDKGooglePay sdk = SDKGooglePay.getInstance();
        assertEquals("{\"id\":\"sdk101\",\"cmd\":2001}", sdk.generateParam(2001, ""));
        // The param key is left out when the param is empty.
        assertEquals("{\"id\":\"sdk101\",\"cmd\":2001,\"param\":\"gem100\"}", sdk.generateParam(2001, "gem100"));
        // getParamObj answers null for an empty or malformed string instead of throwing.
        assertEquals(1, sdk.getParamObj("{\"a\":1}").getInt("a"));
        assertNull(sdk.getParamObj(""));
        assertNull(sdk.getParamObj("{bad"));
        // Nested objects become HashMaps, while arrays stay JSONArray.
        HashMap<String, Object> map = sdk.json2HashMap(new org.json.JSONObject("{\"a\":{\"b\":true},\"c\":[1,2]}"));
        assertEquals(true, ((HashMap<?, ?>) map.get("a")).get("b"));
        assertEquals(2, ((JSONArray) map.get("c")).length());

        sdk.registerBroadcastReceiver("com.telvirix.lua.TEST");
        // Registering adds a receiver for that action on the application, and unregistering
        // removes it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.telvirix.lua.TEST")));
        sdk.unRegisterBroadcastReceiver();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.telvirix.lua.TEST")));

        // The asset is loaded as a Bitmap that is 64 pixels wide; a missing file gives null.
        Bitmap image = sdk.getImageFromAssetsFile("share.png");
        assertEquals(64, image.getWidth());
        assertNull(sdk.getImageFromAssetsFile("missing.png"));
        assertTrue(sdk.isAppInstalled(activity, "com.telvirix.lua"));
        assertFalse(sdk.isAppInstalled(activity, "com.example.absent"));
        assertEquals("com.telvirix.lua", sdk.getPackage());
    }

    @Test
    public void locojoyUtilAnswersFromTheApp() {
        AppActivity activity = GameHost.startGame().get();
        // Bytes are read low first: C0 = 192, A8 = 168, 00 = 0, 01 = 1, giving 192.168.0.1.
        assertEquals("192.168.0.1", util.intToIpv4(0x0100A8C0));
        assertEquals("gem100", util.getLastPartValueFromSplit("com.telvirix.lua.gem100", "\\."));
        // Splitting "..." on dots yields no parts at all, since Java drops trailing empty strings,
        // and the method then answers "".
        assertEquals("", util.getLastPartValueFromSplit("...", "\\."));
        // This is the standard MD5 hex of "abc", so simpleMD5 is plain lower-case MD5.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", util.simpleMD5("abc"));
        assertEquals(1, util.getVersionCode(activity));
        assertEquals("1.0", util.getVersionName(activity));
        assertEquals(Locale.getDefault().getLanguage(), util.getLanguage());
        assertTrue(util.getSigntures(activity) == null || util.getSigntures(activity).length == 0);
        assertEquals("_AppCode_", util.getAppCode(activity));
    }

    @Test
    public void deviceInfo() throws Exception {
        AppActivity activity = GameHost.startGame().get();
        UtilDevice device = util.getDevice();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.7"));
        shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        // With Wi-Fi on, the address and MAC are read from the connection info set above.
        assertEquals("192.168.0.7", device.getLocalIpAddress(activity));
        assertEquals("02:00:00:aa:bb:cc", device.getLocalMacAddress(activity));
        wifi.setWifiEnabled(false);
        String ip = device.getLocalIpAddress(activity);
        // With Wi-Fi off, a different address is reported, one that is neither the Wi-Fi address
        // nor loopback.
        assertFalse(ip, ip.equals("192.168.0.7") || InetAddress.getByName(ip).isLoopbackAddress());
        shadowOf((android.telephony.TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Without the READ_PHONE_STATE permission the answer is an empty string rather than an
        // exception.
        assertEquals("", device.getImieStatus(activity));
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), device.getAndroidId(activity));
        assertEquals(android.os.Build.MODEL + android.os.Build.VERSION.RELEASE, device.getAndroidVersion());

        // Runs off the main thread while waitUntil keeps the main looper turning, so any
        // main-thread work getUserAgent needs can run; the result must match a WebView's own user
        // agent.
        FutureTask<String> agent = new FutureTask<>(() -> device.getUserAgent(activity));
        new Thread(agent).start();
        GameHost.waitUntil(agent::isDone, 3000);
        String userAgent = new WebView(activity).getSettings().getUserAgentString();
        assertFalse(userAgent.isEmpty());
        assertEquals(userAgent, agent.get());
    }

    @Test
    public void securityChecks() throws Exception {
        AppActivity activity = GameHost.startGame().get();
        // True for a foreign code, false for the app's own getAppCode.
        assertTrue(security.isCracked(activity, "someone else's code"));
        assertFalse(security.isCracked(activity, util.getAppCode(activity)));

        String token = "abcdefghijklmnopqrstuvwxyz0123";
        // A 30-character token with a "GPA."-prefixed orderId passes; a 5-character token, or an
        // orderId without that prefix, fails.
        assertTrue(security.verifyGoogleOriginalJson(JSONObject.parseObject("{\"purchaseToken\":\"" + token + "\",\"orderId\":\"GPA.1-2-3-4\"}")));
        assertFalse(security.verifyGoogleOriginalJson(JSONObject.parseObject("{\"purchaseToken\":\"short\",\"orderId\":\"GPA.1-2-3-4\"}")));
        assertFalse(security.verifyGoogleOriginalJson(JSONObject.parseObject("{\"purchaseToken\":\"" + token + "\",\"orderId\":\"1-2-3-4\"}")));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"productId\":\"gem100\"}".getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        // A SHA1withRSA signature made with the matching private key verifies; changing the signed
        // text makes it fail.
        assertTrue(security.verifyGoogle(publicKey, "{\"productId\":\"gem100\"}", signature));
        assertFalse(security.verifyGoogle(publicKey, "{\"productId\":\"gem999\"}", signature));

        // K, E and Y are slipped in at offsets 7, 27 and 64 of the growing string;
        // getGoogleBase64Key recovers the key and leaves an unmarked key unchanged.
        StringBuilder hidden = new StringBuilder(publicKey).insert(7, 'K').insert(27, 'E').insert(64, 'Y');
        assertEquals(publicKey, security.getGoogleBase64Key(hidden.toString(), "KEY"));
        assertEquals(publicKey, security.getGoogleBase64Key(publicKey, "KEY"));

        JSONObject info = security.generatePurchasVerifyInfo("purchase of gem100", 3);
        String purchaseId = new String(Base64.decode(info.getString("purchaseId"), Base64.DEFAULT));
        // purchaseId decodes to the number passed in, here 3, followed by the payload; sign
        // de-mixes with the same 3 to the Base64 of the text.
        assertEquals("3" + info.getLong("payload"), purchaseId);
        assertEquals(Base64.encodeToString("purchase of gem100".getBytes(), Base64.NO_WRAP), security.deMix(info.getString("sign"), 3));

        String payload = "20261212";
        // The accepted token is the md5 of the first 8 characters of the payload's md5, both taken
        // with security.md5.
        String goodToken = security.md5(security.md5(payload).substring(0, 8));
        assertTrue(security.checkPurchaseVerifyInfo(payload, verifyInfo(goodToken)).getBooleanValue("result"));
        assertFalse(security.checkPurchaseVerifyInfo(payload, verifyInfo("wrong")).getBooleanValue("result"));

        // mix followed by deMix with the same number must give back the text, five times for each
        // of the two inputs.
        for (String text : new String[] {"abcdefghijklmnop", "aaaaazzzzzyyyyyxxxxx"}) {
            for (int attempt = 0; attempt < 5; attempt++) {
                assertEquals(text, security.deMix(security.mix(text, 4), 4));
            }
        }
        // This differs from simpleMD5("abc") above, so security.md5 is not plain MD5 and the two
        // can't stand in for each other.
        assertEquals("9ffdf92752821d667255bae9ed9fc2ec", security.md5("abc"));
    }

    private static String verifyInfo(String token) throws Exception {
        // Wraps {"token": ...} as NO_WRAP Base64 and then URL-encodes it as UTF-8, the form
        // checkPurchaseVerifyInfo takes as its second argument.
        return URLEncoder.encode(Base64.encodeToString(("{\"token\":\"" + token + "\"}").getBytes(), Base64.NO_WRAP), "utf-8");
    }
}
