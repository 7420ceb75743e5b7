/*
 * Checks what BridgeManage.JavaBridgeManage prints back for a few commands, and that
 * facebookLandCallBack escapes its text.
 */
package com.telvirix.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeManageTest {

    @Test
    public void answersTestVisitorAndChannelAndEscapesQuotes() {
        AppActivity activity = GameHost.startGame().get();
        ByteArrayOutputStream out = GameHost.captureOutput();
        BridgeManage.JavaBridgeManage("{\"cmd\":\"sdk000\",\"callBackFunc\":0,\"param\":\"\"}");
        // Non-JSON input prints nothing, and the later calls still answer.
        BridgeManage.JavaBridgeManage("not json");
        BridgeManage.JavaBridgeManage("{\"cmd\":\"sdk006\",\"callBackFunc\":0,\"param\":\"\"}");
        BridgeManage.JavaBridgeManage("{\"cmd\":\"sdk999\",\"callBackFunc\":0,\"param\":\"\"}");
        // The quote and backslash come out as \" and \\ inside the quoted callback argument.
        BridgeManage.facebookLandCallBack("a\"b\\c");
        // Settling lets posted callbacks print before the output is read.
        GameHost.settle(100);
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals("G.bridge.normalCallBack(\"sdk000|this is test\");\n"
                + "G.bridge.normalCallBack(\"sdk006|1|" + androidId + "\");\n"
                + "G.bridge.normalCallBack(\"sdk999|googleplay\");\n"
                + "G.bridge.normalCallBack(\"sdk008|1|a\\\"b\\\\c\");\n", out.toString());
        // startGame formats the random ANDROID_ID with %016x, which always gives 16 hex digits.
        assertTrue(androidId.length() == 16);
    }
}
