/*
 * Drives the game's SDK bridge through login and share calls under Robolectric and checks the text
 * each call writes back as G.bridge.normalCallBack lines. Each test starts the game through
 * GameHost and captures its output. It then issues a call by code, such as sdk008 or sdk001, and
 * compares the captured output or the Android log.
 */
package com.telvirix.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.telvirix.lua.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginShareTest {

    @Test
    public void facebookLoginThenStoredToken() throws Exception {
        GameHost.startGame();
        // Clearing the current token makes the first sdk008 call log in, so the second call finds
        // a stored token.
        AccessToken.setCurrentAccessToken(null);
        ByteArrayOutputStream out = GameHost.captureOutput();
        GameHost.call("sdk008", "");
        // The id is read after the first call because that login sets a new random user id on the
        // current token.
        String userId = AccessToken.getCurrentAccessToken().getUserId();
        GameHost.call("sdk008", "");
        GameHost.settle(100);
        String answer = "G.bridge.normalCallBack(\"sdk008|1|" + userId + "\");\n";
        // Both answers must carry the same user id, for example sdk008|1|<id> twice.
        assertEquals(answer + answer, out.toString());
        // Exactly one login entry under the Facebook log tag shows that the second call reused the
        // token instead of logging in again.
        assertEquals(1, ShadowLog.getLogsForTag("Facebook stand-in").stream().filter(item -> item.msg.startsWith("login")).count());
    }

    @Test
    public void wechatLoginAnswersWithTheCode() throws Exception {
        GameHost.startGame();
        ByteArrayOutputStream out = GameHost.captureOutput();
        GameHost.call("sdk007", "");
        String output = GameHost.waitFor(out, "sdk007", 2000);
        // The code in the answer must be 32 lowercase hex digits. The output is passed as the
        // message so that a mismatch shows what arrived.
        assertTrue(output, output.matches("(?s).*G\\.bridge\\.normalCallBack\\(\"sdk007\\|1\\|[0-9a-f]{32}\"\\);.*"));
    }

    @Test
    public void cancelledWechatAnswerIsOnlyLogged() {
        GameHost.startGame();
        ByteArrayOutputStream out = GameHost.captureOutput();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        android.os.Bundle extras = new android.os.Bundle();
        // The cancel response is written into the intent extras that launch WXEntryActivity.
        resp.toBundle(extras);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup().get();
        GameHost.settle(100);
        assertTrue(entry.isFinishing());
        // A cancel must close the entry activity without sending any sdk007 answer to the game.
        assertFalse(out.toString(), out.toString().contains("sdk007"));
    }

    @Test
    public void shareOpensTheChooserWithTheImage() throws Exception {
        AppActivity activity = GameHost.startGame().get();
        ByteArrayOutputStream out = GameHost.captureOutput();
        GameHost.call("sdk001", "");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream shared = activity.getContentResolver().openInputStream(image);
             InputStream asset = activity.getAssets().open("share.png")) {
            // The shared URI must resolve to exactly the bytes of the share.png asset.
            assertArrayEquals(asset.readAllBytes(), shared.readAllBytes());
        }
        GameHost.settle(100);
        assertEquals("G.bridge.normalCallBack(\"sdk001|this is test\");\n", out.toString());
    }
}
