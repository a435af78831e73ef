package com.t4f.aics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.t4f.aics.utils.ConstantUtil;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.aics.AicsServer;

/**
 * Starts the customer-service stand-in for each test and sets what the host sets before it opens
 * a screen, pointed at it; stops it after the test.
 */
public class AicsServerRule extends ExternalResource {
    public AicsServer server;

    @Override
    protected void before() throws Throwable {
        start();
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts a new stand-in and points the host's settings at it. */
    public void start() throws Exception {
        server = new AicsServer();
        ConstantUtil.InitParams.serverUrl = server.getHttpUrl();
        ConstantUtil.InitParams.gameId = "game-7";
        ConstantUtil.InitParams.udid = "device-1";
        ConstantUtil.InitParams.accountToken = "";
        ConstantUtil.InitParams.gameLanguage = "en";
        ConstantUtil.InitParams.aicsUrl = "";
        ConstantUtil.gameNameFromServer = "";
        ConstantUtil.webSocketService = null;
        ConstantUtil.getMessageListener = null;
        ConstantUtil.tmpStashMessageList.clear();
        ConstantUtil.tmpStashFormMessageId = "";
    }

    /**
     * Runs the main looper, its clock going with real time, until the condition holds; fails after
     * ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
