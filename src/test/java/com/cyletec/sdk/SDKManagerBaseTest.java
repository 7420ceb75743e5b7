/*
 * Tests that SDKManagerBase forwards resume, back, destroy and activity results to every SDK in
 * its list, and that AppActivity's manager holds SDKGooglePay and passes the activity's lifecycle
 * on. RecordingSDK logs each hook, so reach and order can be compared as strings.
 */
package com.cyletec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyletec.sdk.googlepay.SDKGooglePay;
import com.telvirix.lua.AppActivity;
import com.telvirix.lua.GameHost;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerBaseTest {

    /** Records the activity hooks it gets; handles the activity results of its own request code. */
    static class RecordingSDK extends SDKBase {
        final StringBuilder calls = new StringBuilder();
        final int requestCode;

        RecordingSDK(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override public void onResume() { calls.append("resume "); }
        @Override public void onBackPressed() { calls.append("back "); }
        @Override public void onDestroy() { calls.append("destroy "); }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.append("result" + requestCode + " ");
            // True only for its own code, so the manager's answer shows whether some SDK claimed
            // the result.
            return requestCode == this.requestCode;
        }
    }

    @Test
    public void hooksReachEveryRegisteredSDK() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecordingSDK first = new RecordingSDK(1);
        final RecordingSDK second = new RecordingSDK(2);
        SDKManagerBase manager = new SDKManagerBase() {
            @Override
            public void initSDKs(Activity activity) {
                registerSDK(activity, "sdkFirst", first, null);
                registerSDK(activity, "sdkSecond", second, null);
            }
        };
        // Before initSDKs the list is empty and the call just returns false.
        assertFalse(manager.onActivityResult(1, Activity.RESULT_OK, null));
        manager.initSDKs(activity);
        manager.onResume();
        manager.onBackPressed();
        manager.onDestroy();
        // Code 3 belongs to neither SDK, yet both log it: results are offered to each SDK, not
        // only to the one that claims them.
        assertFalse(manager.onActivityResult(3, Activity.RESULT_OK, null));
        assertEquals("resume back destroy result3 ", first.calls.toString());
        assertEquals("resume back destroy result3 ", second.calls.toString());
        assertTrue(manager.onActivityResult(2, Activity.RESULT_OK, null));
        assertTrue(second.calls.toString().endsWith("result2 "));
        // registerSDK stored the activity in the SDK's curActivity.
        assertEquals(activity, first.curActivity);
        // Registration made sdkSecond a Lua2JavaHandler target; RecordingSDK has no handlerMessage
        // of its own, and the answer is empty.
        assertTrue(Lua2JavaHandler.getInstance().handlerMsg("{\"id\":\"sdkSecond\",\"cmd\":1}").isEmpty());
    }

    @Test
    public void theStartWiresItsManagerToGooglePay() throws Exception {
        ActivityController<AppActivity> game = GameHost.startGame();
        // mSDKManager is private, so it is read by reflection.
        Field field = AppActivity.class.getDeclaredField("mSDKManager");
        field.setAccessible(true);
        SDKManagerBase manager = (SDKManagerBase) field.get(game.get());
        assertSame(SDKGooglePay.getInstance(), manager.curSdkList.get("sdk101"));
        RecordingSDK beside = new RecordingSDK(99);
        // Put straight into curSdkList, bypassing registerSDK, it still gets every hook, so the
        // hooks walk this map.
        manager.curSdkList.put("sdkBeside", beside);
        // Pause leaves no mark, because RecordingSDK logs only resume, back, result and destroy.
        game.pause().resume();
        game.get().onBackPressed();
        shadowOf(game.get()).callOnActivityResult(99, Activity.RESULT_OK, null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        game.destroy();
        assertEquals("resume back result99 destroy ", beside.calls.toString());
        // Destroying the activity unbinds exactly one service connection, where none were unbound
        // before.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
