package com.telvirix.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.InAppBillingService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: runs the game under Robolectric, Android's host here. The host's part is
 * what the device and Google Play would do: the device's ANDROID_ID, Google Play's billing
 * service (the stand-in, bound for com.android.vending), and launching the app's own activities
 * when the app starts them. It then reads the script's bridge calls from standard input, one
 * JSON a line, and prints what the script receives, each intent the app starts and what the
 * stand-ins log. Not a test: surefire doesn't run it (tests reuse its host part).
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    public static InAppBillingService billing;
    private static int logsShown = 0;

    /** The host's part, then the game's activity, created and resumed. */
    public static ActivityController<AppActivity> startGame() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        billing = new InAppBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), billing);
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        settle(200);
        return game;
    }

    /**
     * Lets the main looper and background work finish: runs posted work until nothing has
     * happened for quietMs, launching the app's own activities that were started.
     */
    public static void settle(long quietMs) {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMs) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= launchStarted();
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean launchStarted() {
        Application app = RuntimeEnvironment.getApplication();
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started = true;
            System.out.println("started " + describe(intent));
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                try {
                    Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
                } catch (ClassNotFoundException e) {
                    System.out.println("no such activity: " + component.getClassName());
                }
            }
        }
        return started;
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=').append(value instanceof Intent ? describe((Intent) value) : value);
            }
        }
        return text.toString();
    }

    private static void showStandInLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            if (logs.get(logsShown).tag.endsWith("stand-in")) {
                System.out.println("[" + logs.get(logsShown).tag + "] " + logs.get(logsShown).msg);
            }
        }
    }

    /** Captures what the script receives (and all else printed) from now on. */
    public static ByteArrayOutputStream captureOutput() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        return out;
    }

    /** The script's bridge call for mark with param. */
    public static void call(String mark, String param) throws JSONException {
        BridgeManage.JavaBridgeManage(new JSONObject().put("cmd", mark).put("callBackFunc", 0).put("param", param).toString());
    }

    /** Settles until the output holds text, for at most timeoutMs; the output so far. */
    public static String waitFor(ByteArrayOutputStream out, String text, long timeoutMs) {
        waitUntil(() -> out.toString().contains(text), timeoutMs);
        return out.toString();
    }

    /** Settles until done holds, for at most timeoutMs. */
    public static void waitUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(50);
        }
    }

    @Test
    public void run() throws Exception {
        startGame();
        showStandInLogs();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                BridgeManage.JavaBridgeManage(line);
                settle(2500);
                showStandInLogs();
            } catch (Throwable t) {
                System.out.println("error: " + t);
            }
        }
    }

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(GameHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
