/*
 * Drives the splash through the same function map that createContext gives the runtime. It reads
 * the status events from the log tag FREContext, where the context's dispatchStatusEventAsync
 * writes them. Each test gets a fresh context and resets the static flags and the ad-showing
 * state, because these outlive any single activity.
 */
package com.galralix.ane.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AirEntryExtensionTest {
    private FREContext context;

    @Before
    public void createContextAsRuntime() {
        context = new AirEntryExtension().createContext("");
        AirEntryExtension.isSplashDismissed = false;
        AirEntryExtension.canDismissSplash = false;
        // Reset through the function map, the same path adShowingKeepsSplashOpenPastTimeout uses
        // to set it to 1.
        call("setIsSplashADShowing", 0);
    }

    private void call(String function, int value) {
        // SetterFunction reads only args[0], so one wrapped int is enough.
        context.getFunctions().get(function).call(context, new FREObject[]{FREObject.newObject(value)});
    }

    private static void idle(int milliseconds) {
        // Advances the main looper's clock so delayed posts run without real waiting.
        ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS);
    }

    @Test
    public void splashFinishesAfterTimeoutAndSendsDismissToContext() throws InterruptedException {
        SplashActivity activity = SplashActivityTest.launchWithConsent();
        SplashActivityTest.awaitAd(activity);
        // The back key must be consumed (true) without ending the splash early.
        assertTrue(SplashActivityTest.pressBack(activity));
        // With no timeout set, the splash is still open 2500 ms later and finished after 600 ms
        // more, with exactly one onSplashDismiss event whose level is null.
        idle(2500);
        assertFalse(activity.isFinishing());
        idle(600);
        assertTrue(activity.isFinishing());
        assertTrue(AirEntryExtension.isSplashDismissed);
        assertEquals(1, ShadowLog.getLogsForTag("FREContext").size());
        assertEquals("onSplashDismiss null", ShadowLog.getLogsForTag("FREContext").get(0).msg);
    }

    @Test
    public void adShowingKeepsSplashOpenPastTimeout() {
        // Set before launch, so it is in effect while the splash waits; 5000 ms of idling must
        // neither finish it nor send any event.
        call("setIsSplashADShowing", 1);
        SplashActivity activity = SplashActivityTest.launchWithConsent();
        idle(5000);
        assertFalse(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("FREContext").isEmpty());
    }

    @Test
    public void timeoutAndCanDismissSetThroughContextReachTheSplash() throws InterruptedException {
        SplashActivity activity = SplashActivityTest.launch();
        // setTimeout is set after launch but before accepting, and both permissions are refused
        // (-1) yet the ad still appears; canDismissSplash stays false until the context sets it,
        // after which 500 ms of idling finishes the activity.
        call("setTimeout", 500);
        ((TextView) SplashActivityTest.view(activity, "acceptButton")).performClick();
        activity.onRequestPermissionsResult(0, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{-1, -1});
        SplashActivityTest.awaitAd(activity);
        assertFalse(AirEntryExtension.canDismissSplash);
        call("setCanDismissSplash", 1);
        assertTrue(AirEntryExtension.canDismissSplash);
        idle(500);
        assertTrue(activity.isFinishing());
    }
}
