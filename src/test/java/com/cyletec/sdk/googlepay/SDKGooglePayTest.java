/*
 * Drives SDKGooglePay's purchase flow end to end through bridge calls, a local pay server and the
 * InAppBillingService that GameHost binds, checking the callback strings the script receives. Each
 * test gets a fresh server and RSA key pair. behindTheCheck swaps SDKGooglePay's helper for one
 * that trusts that key, and sell lets the billing service sign purchases with the private half.
 * buyScreenResult answers the newest buy intent, and its result goes back through
 * onActivityResult.
 */
package com.cyletec.sdk.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.cyletec.sdk.googlepay.util.IabHelper;
import com.cyletec.sdk.googlepay.util.IabResult;
import com.sun.net.httpserver.HttpServer;
import com.telvirix.lua.AppActivity;
import com.telvirix.lua.GameHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.PayServer;

@RunWith(RobolectricTestRunner.class)
public class SDKGooglePayTest {
    private HttpServer server;
    private String url;
    private ByteArrayOutputStream out;
    private KeyPair keys;
    /**
     * Remembers the last buy request already answered, so buyScreenResult waits for a newer one.
     */
    private ShadowActivity.IntentSenderRequest answeredBuy;

    @Before
    public void startServer() throws Exception {
        server = PayServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String pay(String productKey) {
        // cmd 1001 is the buy. Tests turn isConsumeProduct off with replace("true", "false"),
        // which changes only that field because it holds the string's sole "true".
        return "{\"url\":\"" + url + "\",\"cmd\":1001,\"productKey\":\"" + productKey + "\",\"isConsumeProduct\":true,"
                + "\"pId\":\"7\",\"rId\":\"42\",\"goodsName\":\"100 gems\",\"money\":0.99}";
    }

    private AppActivity start() {
        AppActivity activity = GameHost.startGame().get();
        out = GameHost.captureOutput();
        return activity;
    }

    /** Behind the purchase check: SDKGooglePay's helper checks against the test's own key. */
    private IabHelper behindTheCheck(AppActivity activity) throws Exception {
        // The helper checks purchase signatures with the test's public key, so purchases signed by
        // keys.getPrivate() pass.
        IabHelper helper = new IabHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP),
                SDKGooglePay.getInstance());
        helper.startSetup(result -> assertTrue(result.isSuccess()));
        // Setup runs asynchronously, and settling lets it finish before the helper is swapped in.
        GameHost.settle(100);
        Field field = SDKGooglePay.class.getDeclaredField("curIabHelper");
        field.setAccessible(true);
        // curIabHelper is private, so reflection replaces SDKGooglePay's own helper.
        field.set(SDKGooglePay.getInstance(), helper);
        return helper;
    }

    /** Behind the check, with Google Play selling and sku already owned. */
    private AppActivity startOwning(String sku) throws Exception {
        AppActivity activity = start();
        behindTheCheck(activity);
        GameHost.billing.sell(keys.getPrivate());
        // Asking the service for a buy intent with payload sku is what leaves sku owned here.
        GameHost.billing.getBuyIntent(3, activity.getPackageName(), sku, "inapp", sku);
        return activity;
    }

    /** What Google Play's purchase screen answers to the newest buy intent that the app started. */
    private Intent buyScreenResult(Activity activity) {
        // Waits for a request newer than the last one answered; sending it makes the billing
        // service start the activity whose intent carries the purchase result.
        GameHost.waitUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != answeredBuy, 5000);
        answeredBuy = shadowOf(activity).getLastIntentSenderRequest();
        answeredBuy.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void withoutBillingServiceAsksForGoogleFramework() throws Exception {
        // Built without startGame, so no billing service is bound and the answer is "sdk111|".
        Robolectric.buildActivity(AppActivity.class).setup();
        out = GameHost.captureOutput();
        GameHost.call("sdk101", pay("gem100"));
        assertTrue(GameHost.waitFor(out, "sdk111|", 3000).contains("G.bridge.normalCallBack(\"sdk111|\");"));
    }

    @Test
    public void unpaidBuyAnswersPayFailed() throws Exception {
        start();
        GameHost.call("sdk101", pay("gem100"));
        // Without sell the billing service refuses, and the script gets "sdk101|2002|shibai".
        assertTrue(GameHost.waitFor(out, "sdk101|", 3000).contains("G.bridge.normalCallBack(\"sdk101|2002|shibai\");"));
    }

    @Test
    public void placeholderKeyRefusesAPaidPurchase() throws Exception {
        AppActivity activity = start();
        GameHost.billing.sell(keys.getPrivate());
        GameHost.call("sdk101", pay("gem100"));
        // 10086 is the request code the app's purchase flow answers to.
        shadowOf(activity).callOnActivityResult(10086, Activity.RESULT_OK, buyScreenResult(activity));
        // SDKGooglePay's own key doesn't match the test's signing key, so even a paid purchase
        // fails.
        assertTrue(GameHost.waitFor(out, "sdk101|", 3000).contains("\"sdk101|2002|shibai\""));
    }

    @Test
    public void checkedPurchaseIsConsumedVerifiedByServerAndGiven() throws Exception {
        AppActivity activity = start();
        behindTheCheck(activity);
        GameHost.billing.sell(keys.getPrivate());
        GameHost.call("sdk101", pay("gem100"));
        shadowOf(activity).callOnActivityResult(10086, Activity.RESULT_OK, buyScreenResult(activity));
        // The purchase must be consumed and verified by the pay server before "2001|gem100"
        // reaches the script, hence the longer wait.
        String output = GameHost.waitFor(out, "sdk101|2001|gem100", 10000);
        assertTrue(output, output.contains("G.bridge.normalCallBack(\"sdk101|2001|gem100\");"));
        String charges = ShadowLog.getLogsForTag("TalkingData stand-in").toString();
        // The charge log holds a request with product, price and currency, plus a success tied to
        // that request.
        assertTrue(charges, charges.contains("charge request") && charges.contains("gem100 0.99 USD"));
        assertTrue(charges, charges.contains("charge success") && !charges.contains("(no request)"));

        // cmd 1003 with a goodsId makes a pay-server call; the output shows cmd 1042 going out and
        // {"result":1000} coming back.
        GameHost.call("sdk101", "{\"url\":\"" + url + "\",\"cmd\":1003,\"goodsId\":\"gem100\"}");
        output = GameHost.waitFor(out, "pay server answers {\"result\":1000}\n", 5000);
        assertTrue(output, output.contains("\"cmd\":1042") && output.contains("pay server answers {\"result\":1000}\n"));

        // A non-consumable purchase is given as well.
        GameHost.call("sdk101", pay("noads").replace("true", "false"));
        shadowOf(activity).callOnActivityResult(10086, Activity.RESULT_OK, buyScreenResult(activity));
        output = GameHost.waitFor(out, "sdk101|2001|noads", 5000);
        assertTrue(output, output.contains("G.bridge.normalCallBack(\"sdk101|2001|noads\");"));
    }

    @Test
    public void payServerFailuresFailThePay() throws Exception {
        start();
        GameHost.call("sdk101", pay("gem100"));
        // The first pay call hands SDKGooglePay the JSON that carries this test's server url, and
        // the output is then cleared.
        GameHost.waitFor(out, "sdk101|", 3000);
        out.reset();
        assertFalse(SDKGooglePay.getInstance().PayCallbackNet(0, true));
        GameHost.settle(100);
        assertEquals("Callback Server Result Faild 02:1001", ShadowToast.getTextOfLatestToast());

        // With the server stopped, PayCheck fails the pay and shows a toast with "Check Server
        // Error-03".
        server.stop(0);
        SDKGooglePay.getInstance().PayCheck("gem100", "100 gems", 0.99, "token");
        assertTrue(GameHost.waitFor(out, "sdk101|", 3000).contains("\"sdk101|2002|shibai\""));
        assertEquals("Check Server Error-03", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedConsumableIsConsumedBeforeAnyNewPurchase() throws Exception {
        AppActivity activity = startOwning("gem100");
        GameHost.call("sdk101", pay("gem100"));
        GameHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        // The owned consumable is consumed first, so no buy request is made and "Restore Success!"
        // is shown; the owned list ends up empty.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals("Restore Success!", ShadowToast.getTextOfLatestToast());
        assertTrue(GameHost.billing.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void validProductsLeaveOutABoughtOneAndBuyingItAgainGivesIt() throws Exception {
        AppActivity activity = startOwning("vip");
        GameHost.call("sdk101", "{\"cmd\":1002,\"products\":{\"gem100\":false,\"vip\":true}}");
        String output = GameHost.waitFor(out, "sdk101|2004", 3000);
        // The owned vip is left out of the 2004 answer, and the JSON comes escaped inside the
        // callback string.
        assertTrue(output, output.contains("G.bridge.normalCallBack(\"sdk101|2004|{\\\"gem100\\\":{\\\"gem100\\\":\\\"gem100\\\"}}\");"));

        // Buying the owned non-consumable gives it at once, with no buy screen.
        GameHost.call("sdk101", pay("vip").replace("true", "false"));
        output = GameHost.waitFor(out, "sdk101|2001|vip", 3000);
        assertTrue(output, output.contains("G.bridge.normalCallBack(\"sdk101|2001|vip\");"));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void helperChecksSignaturesAndRunsOneAsyncOperation() throws Exception {
        AppActivity activity = start();
        IabHelper helper = behindTheCheck(activity);
        GameHost.billing.sell(keys.getPrivate());
        IabResult[] results = new IabResult[1];
        // This takes the helper's single async slot until the result comes back.
        helper.launchPurchaseFlow(activity, "gem100", 7, (result, purchase) -> results[0] = result, "");
        try {
            // A second async operation while the purchase is pending throws
            // IabAsyncInProgressException.
            helper.queryInventoryAsync((result, inv) -> fail());
            fail("second async operation started");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        Intent tampered = buyScreenResult(activity);
        // Changing the product inside the signed purchase data breaks its signature.
        tampered.putExtra("INAPP_PURCHASE_DATA", tampered.getStringExtra("INAPP_PURCHASE_DATA").replace("gem100", "gem999"));
        // Code 8 isn't the flow's request code 7, so the helper leaves the result alone.
        assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, tampered));
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, tampered));
        assertFalse(results[0].isSuccess());
        // The failure carries -1003, the code given for a purchase whose signature doesn't verify.
        assertTrue(results[0].getMessage(), results[0].getMessage().contains("-1003"));
    }
}
