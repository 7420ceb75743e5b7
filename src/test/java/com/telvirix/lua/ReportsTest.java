/*
 * Checks that the game's report calls reach the analytics libraries by reading what each library
 * wrote to the Android log under its tag. Calls go through GameHost.call with an SDK code and a
 * JSON payload whose cmd field selects the report. The assertions then match fragments of the
 * joined log text.
 */
package com.telvirix.lua;

import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.tendcloud.tenddata.TalkingDataGA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Joins every message logged under the tag, each followed by a newline, so an unused tag gives
     * an empty string.
     */
    private static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).reduce("", (a, b) -> a + b + "\n");
    }

    @Test
    public void talkingDataKeepsAccountChargesAndEvents() throws Exception {
        AppActivity activity = GameHost.startGame().get();
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        GameHost.call("sdk002", "{\"cmd\":1002,\"orderId\":\"20261212A\",\"iapId\":\"gem100\",\"currencyAmount\":0.99,\"virtualCurrencyAmount\":100.0}");
        GameHost.call("sdk002", "{\"cmd\":1002,\"orderId\":\"20261212W\",\"iapId\":\"gem500\",\"currencyAmount\":5,\"virtualCurrencyAmount\":500}");
        GameHost.call("sdk002", "{\"cmd\":1003,\"orderId\":\"20261212A\"}");
        // eventMap is itself a JSON string, escaped inside the payload. It is logged as a parsed
        // map, {level=3}.
        GameHost.call("sdk002", "{\"cmd\":1004,\"eventId\":\"level_up\",\"eventValue\":1,\"eventMap\":\"{\\\"level\\\":3}\"}");
        // Without an eventMap the event is logged with null.
        GameHost.call("sdk002", "{\"cmd\":1004,\"eventId\":\"quit\",\"eventValue\":0}");
        String logs = logs("TalkingData stand-in");
        assertTrue(logs, logs.contains("account " + TalkingDataGA.getDeviceId(activity) + " name " + androidId));
        // Order ids in charge entries are prefixed with the Android id, for example
        // <androidId>20261212A.
        assertTrue(logs, logs.contains("charge request " + androidId + "20261212A: gem100 0.99 USD for 100.0 via google"));
        // The whole-number amounts 5 and 500 are logged as 5.0 and 500.0.
        assertTrue(logs, logs.contains("charge request " + androidId + "20261212W: gem500 5.0 USD for 500.0 via google"));
        // A success entry is expected for order 20261212A, the order sent with cmd 1003.
        assertTrue(logs, logs.contains("charge success " + androidId + "20261212A: gem100"));
        assertTrue(logs, logs.contains("event level_up {level=3}"));
        assertTrue(logs, logs.contains("event quit null"));
    }

    @Test
    public void facebookAndAppsFlyerReportPurchases() throws Exception {
        AppActivity activity = GameHost.startGame().get();
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        GameHost.call("sdk003", "{\"cmd\":1001,\"currencyAmount\":4.99,\"orderId\":\"20261212B\"}");
        GameHost.call("sdk004", "{\"cmd\":1001,\"currencyAmount\":4.99,\"orderId\":\"20261212B\"}");
        GameHost.call("sdk003", "{\"cmd\":1001,\"currencyAmount\":5,\"orderId\":\"20261212W\"}");
        GameHost.call("sdk004", "{\"cmd\":1001,\"currencyAmount\":5,\"orderId\":\"20261212W\"}");
        String facebook = logs("Facebook stand-in");
        assertTrue(facebook, facebook.contains("purchase 4.99 USD fb_content_id=" + androidId + "20261212B"));
        // The Facebook content id carries the Android id prefix, while the AppsFlyer af_order_id
        // below carries the bare order id.
        assertTrue(facebook, facebook.contains("purchase 5.0 USD fb_content_id=" + androidId + "20261212W"));
        String appsFlyer = logs("AppsFlyer stand-in");
        assertTrue(appsFlyer, appsFlyer.contains("with dev key YOUR_APPSFLYER_DEV_KEY"));
        // The lookaheads inside the braces accept the keys in whatever order the logged map prints
        // them.
        assertTrue(appsFlyer, appsFlyer.matches("(?s).*event af_purchase \\{(?=[^}]*af_revenue=4.99)(?=[^}]*af_currency=USD)(?=[^}]*af_order_id=20261212B).*"));
        assertTrue(appsFlyer, appsFlyer.matches("(?s).*event af_purchase \\{(?=[^}]*af_revenue=5.0)(?=[^}]*af_order_id=20261212W).*"));
    }

    @Test
    public void pauseAndResumeReachTalkingDataAndFacebook() {
        ActivityController<AppActivity> game = GameHost.startGame();
        // Resetting the log drops the startup entries, so the exact-equality checks below see only
        // the pause and the resume.
        ShadowLog.reset();
        game.pause();
        game.resume();
        assertTrue(logs("TalkingData stand-in").equals("pause AppActivity\nresume AppActivity\n"));
        // Each .* takes the app id and whatever follows it on that line.
        assertTrue(logs("Facebook stand-in").matches("deactivate com.telvirix.lua .*\nactivate com.telvirix.lua .*\n"));
    }
}
