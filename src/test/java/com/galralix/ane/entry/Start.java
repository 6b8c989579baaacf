/*
 * A JUnit test used as a scripted run. It creates the extension context and the splash activity,
 * then performs the comma-separated steps from the system property steps after an implicit launch
 * step. After each step it grants any new permission request, lets the looper run, and prints the
 * step, the visible view tree and the status events logged under FREContext. It clears the log so
 * each event prints once. The locale's country comes from the system property country, US if
 * unset.
 */
package com.galralix.ane.entry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start: does the hosts' part and prints each screen and status event (README: Start). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        Locale.setDefault(new Locale("en", System.getProperty("country", "US")));
        FREContext context = new AirEntryExtension().createContext("");
        Activity activity = Robolectric.setupActivity(SplashActivity.class);
        ShadowActivity.PermissionsRequest answered = null;
        // Steps: relaunch sets up a new activity, back sends the back key, wait idles 3 s,
        // name=value calls that context function with the int (setTimeout=500), a view name clicks
        // it, and name:offset clicks each link covering that character. An unset property leaves
        // only launch, since split drops the trailing empty string.
        for (String step : ("launch," + System.getProperty("steps", "")).split(",")) {
            String[] parts = step.split("[=:]");
            if (step.equals("relaunch")) {
                activity = Robolectric.setupActivity(SplashActivity.class);
            } else if (step.equals("back")) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (step.equals("wait")) {
                ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            } else if (step.contains("=")) {
                // A value that is not a number makes parseInt throw, and an unregistered name gets
                // null from the map; either ends the run.
                context.getFunctions().get(parts[0]).call(context, new FREObject[]{FREObject.newObject(Integer.parseInt(parts[1]))});
            } else if (!step.equals("launch")) {
                View view = activity.findViewById(AirEntryHelper.getIdR(activity, parts[0]));
                if (parts.length == 1) {
                    view.performClick();
                } else {
                    int at = Integer.parseInt(parts[1]);
                    // getSpans(at, at + 1) returns the spans that overlap the single character at
                    // that offset.
                    for (ClickableSpan link : ((Spanned) ((TextView) view).getText()).getSpans(at, at + 1, ClickableSpan.class)) {
                        link.onClick(view);
                    }
                }
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Compared by identity with the last answered request, so each request is answered
            // once and not again on later steps.
            if (request != null && request != answered) {
                answered = request;
                // A new int array is all zeros, which is PERMISSION_GRANTED, so every asked
                // permission is granted.
                activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[request.requestedPermissions.length]);
            }
            // The real sleep gives other threads time to post their work before the looper runs
            // it.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            System.out.println("> " + step + (activity.isFinishing() ? ": finished" : ""));
            // A finishing activity prints no view tree.
            print(activity.isFinishing() ? null : activity.findViewById(android.R.id.content), "");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FREContext")) {
                System.out.println("event " + item.msg);
            }
            ShadowLog.clear();
        }
    }

    private static void print(View view, String indent) {
        if (view == null) {
            return;
        }
        // Views whose id is not above 0 print no resource name.
        String line = indent + (view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + " " : "");
        if (view instanceof WebView) {
            line += shadowOf((WebView) view).getLastLoadedUrl();
        } else if (view instanceof TextView) {
            line += ((TextView) view).getText();
        } else if (view instanceof ImageView) {
            line += "image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + " px wide";
        }
        // A line holding only the indent is dropped, but the loop below still prints that view's
        // children one level deeper.
        if (!line.trim().isEmpty()) {
            System.out.println(line);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
