/*
 * Robolectric tests of SplashActivity's flow: the delayed privacy screen, its Chinese and
 * landscape variants, accepting or declining consent, the permission request, the splash ad and
 * the logo. Consent is stored under the preferences key accepted3, so launchWithConsent skips the
 * privacy screen. Ads come from the local list unless ads cached for the package are stored under
 * adsJsonData. AirEntryExtensionTest also uses the static helpers to launch, find views by
 * resource name and wait for the ad.
 */
package com.galralix.ane.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    static SplashActivity launch() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        // The privacy screen appears only after a delay: absent right after setup, present 100 ms
        // later, so launch idles that long.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity;
    }

    static SplashActivity launchWithConsent() {
        // Saving accepted3 before setup makes the activity start as a later launch, with the logo
        // and ad instead of the privacy screen.
        AirEntryHelper.saveBoolean(RuntimeEnvironment.getApplication(), "accepted3", true);
        return Robolectric.setupActivity(SplashActivity.class);
    }

    static <T> T view(Activity activity, String name) {
        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        return (T) activity.findViewById(AirEntryHelper.getIdR(activity, name));
    }

    static boolean pressBack(Activity activity) {
        // Returns whether the activity consumed the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    static String adText(Activity activity) {
        ViewGroup adContainer = view(activity, "adContainer");
        // Null while the container is empty; otherwise the text of its first child, which AdSdk
        // adds as a TextView.
        return adContainer.getChildCount() == 0 ? null : ((TextView) adContainer.getChildAt(0)).getText().toString();
    }

    // Without cached ads, the ad waits for the download.
    static String awaitAd(Activity activity) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so work
        // posted from other threads runs; null if no ad appeared.
        for (int i = 0; i < 500 && adText(activity) == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return adText(activity);
    }

    // Each link's clickable and colour spans cover exactly its title; a tap opens its page, and the
    // back button, then the back key, return to the privacy screen.
    static void assertLinks(SplashActivity activity, String[] titles, String[] pages) {
        TextView buttonTxt = view(activity, "buttonTxt");
        Spanned text = (Spanned) buttonTxt.getText();
        // Both span types are checked, so a link that is clickable but not coloured, or coloured
        // over a different range, fails.
        for (Class<?> type : new Class<?>[]{ClickableSpan.class, ForegroundColorSpan.class}) {
            Object[] spans = text.getSpans(0, text.length(), type);
            assertEquals(2, spans.length);
            for (int i = 0; i < 2; i++) {
                // Spans are paired with titles by index, so they must come back in the order the
                // titles appear in the text.
                assertEquals(titles[i], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            }
        }
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        for (int i = 0; i < 2; i++) {
            links[i].onClick(buttonTxt);
            WebView webView = view(activity, "webview");
            // Each link must load its page's HTML asset with name=Example Game as the query.
            assertEquals("file:///android_asset/html/" + pages[i] + ".html?name=Example Game", shadowOf(webView).getLastLoadedUrl());
            // The first link returns with the on-screen back button and the second with the back
            // key, so both ways back are checked.
            if (i == 0) {
                ((TextView) view(activity, "backButton")).performClick();
            } else {
                pressBack(activity);
            }
            assertNotNull(view(activity, "privacyContainer"));
        }
    }

    @Test
    public void firstLaunchShowsEnglishPrivacyScreenAfterDelay() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        assertNull(view(activity, "privacyContainer"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Ready to play?", text(activity, "titleTxt"));
        assertTrue(text(activity, "privacyTxt").startsWith("Your privacy matters. This game"));
        assertEquals("View the \"Privacy Policy\" or \"Terms of Service\"", text(activity, "buttonTxt"));
        assertEquals("Not accept", text(activity, "notacceptButton"));
        assertEquals("I accept", text(activity, "acceptButton"));
        assertLinks(activity, new String[]{"\"Privacy Policy\"", "\"Terms of Service\""},
                new String[]{"app_privacy_en", "app_agreement_en"});
        // On the privacy screen the back key is consumed, and it neither leaves the screen nor
        // finishes the activity.
        assertTrue(pressBack(activity));
        assertEquals("Ready to play?", text(activity, "titleTxt"));
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaShowsChinesePrivacyScreen() {
        SplashActivity activity = launch();
        assertEquals("准备好开始游戏了吗？", text(activity, "titleTxt"));
        assertTrue(text(activity, "privacyTxt").startsWith("我们重视您的隐私。"));
        assertEquals("不同意", text(activity, "notacceptButton"));
        assertEquals("同意", text(activity, "acceptButton"));
        assertLinks(activity, new String[]{"《隐私政策》", "《用户协议》"}, new String[]{"app_privacy", "app_agreement"});
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePrivacyBoxIsThreeFifthsWide() {
        SplashActivity activity = launch();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Divides first: on a 1280 px wide screen, 1280 / 5 * 3 = 768.
        assertEquals(width / 5 * 3, ((ViewGroup) view(activity, "privacyContainer")).getLayoutParams().width);
    }

    @Test
    public void acceptSavesConsentAsksMissingPermissionsThenShowsAd() throws InterruptedException {
        // READ_PHONE_STATE is pre-granted, so the request must list only ACCESS_COARSE_LOCATION;
        // only missing permissions are asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity activity = launch();
        ((TextView) view(activity, "acceptButton")).performClick();
        assertTrue(AirEntryHelper.getDataByBoolean(activity, "accepted3"));
        assertNotNull(view(activity, "logoContainer"));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(asked));
        // No ad is shown while the request is pending, and refusing it (-1) still lets the ad
        // appear.
        assertNull(adText(activity));
        activity.onRequestPermissionsResult(0, asked, new int[]{-1});
        assertEquals("AD local_splash", awaitAd(activity));
    }

    @Test
    public void acceptWithAllPermissionsGrantedShowsAdAtOnce() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashActivity activity = launch();
        ((TextView) view(activity, "acceptButton")).performClick();
        // With every permission granted, no request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("AD local_splash", awaitAd(activity));
    }

    @Test
    @SuppressWarnings("removal")
    public void declineClosesAppAndSavesNothing() {
        SplashActivity activity = launch();
        SecurityManager previous = System.getSecurityManager();
        // System.exit would end the test JVM, so exit becomes an exception that carries the
        // status; every other check is allowed, and the finally restores the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            ((TextView) view(activity, "notacceptButton")).performClick();
            // Reached only if the click returned without calling System.exit.
            throw new AssertionError("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Finishing is expected before the exit, and declining must store no consent.
        assertTrue(activity.isFinishing());
        assertFalse(AirEntryHelper.getDataByBoolean(activity, "accepted3"));
    }

    @Test
    public void laterLaunchShowsLogoAndAdAtOnce() throws InterruptedException {
        SplashActivity activity = launchWithConsent();
        assertNull(view(activity, "privacyContainer"));
        assertEquals("AD local_splash", awaitAd(activity));
        // A later launch is expected to allow dismissal; AirEntryExtensionTest resets this flag
        // before each of its tests.
        assertTrue(AirEntryExtension.canDismissSplash);
    }

    // A hanging download must not hold up the launch; the ad follows once it fails.
    @Test
    public void launchDoesNotWaitForHangingAdsDownload() throws Exception {
        // Nothing accepts on this socket, so a request routed through it hangs with no answer; the
        // daemon timer closes it after 5 s even if an assertion fails first.
        final ServerSocket proxy = new ServerSocket(0);
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    proxy.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 5000);
        // These properties send HTTPS requests in this JVM through the proxy; the finally clears
        // them so later tests connect directly.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            SplashActivity activity = launchWithConsent();
            // Setup returned while the proxy was still open, so launch did not wait; closing it
            // makes the download fail, and the local ad then appears.
            assertFalse(proxy.isClosed());
            proxy.close();
            assertEquals("AD local_splash", awaitAd(activity));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void logoScreenHasConfigColourAndLogoScaledToScreen() {
        SplashActivity activity = launchWithConsent();
        ViewGroup logoContainer = view(activity, "logoContainer");
        assertEquals(0xFF1E2A38, ((ColorDrawable) logoContainer.getBackground()).getColor());
        ImageView logo = (ImageView) logoContainer.getChildAt(0);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Only the width is compared: the scaled logo must be as wide as the smaller screen side.
        assertEquals(Math.min(width, height), ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void cachedAdsForPackageReplaceLocalAds() {
        // Cached ads are keyed by package name. adText is read without awaitAd, so the cached ad
        // must already be shown when setup returns.
        AirEntryHelper.saveString(RuntimeEnvironment.getApplication(), "adsJsonData",
                "{\"com.example.game\": {\"testModel\": {}, \"ads\": [{\"type\": \"splash\", \"id\": \"cached_splash\"}]}}");
        SplashActivity activity = launchWithConsent();
        assertEquals("AD cached_splash", adText(activity));
    }
}
