/*
 * Runs a launch screen that, on first run, shows a privacy and terms consent page and, once
 * consent is stored, shows a logo with a splash ad before closing itself. onCreate reads the asset
 * config into jsonData, which later steps both read and extend with ad settings from a stored or
 * downloaded response. Consent leads to the logo view, a runtime permission request and then
 * adShow. Ad readiness and the request to show meet through the isAdReady and isAdShowed flags, so
 * doAdShow runs when the second of the two arrives. doAdShow starts a timer that finishes the
 * activity, and finish reports the dismissal with the ad response to AirEntryExtension.
 */
package com.galralix.ane.entry;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    /**
     * Which screen is shown: 0 is the consent page, 1 the web page, 2 the logo. adShow acts only
     * at 2, and the back key only leaves 1.
     */
    private int uiType;
    /**
     * Only the value "cn" selects Chinese text and pages; any other value, including this default,
     * gives English.
     */
    private String language = "en";
    /**
     * Stays null when the config has no json_name, in which case adStartup marks ads ready without
     * any network load.
     */
    private String jsonSrc;
    private JSONObject jsonData;
    private String dataName;
    /**
     * Ad response text, first from the stored copy and then replaced by the network result; finish
     * sends it, or the string "null", with the dismiss event.
     */
    private String adsJsonStr;
    /**
     * isAdShowed means the logo screen asked for the ad; isAdReady means the ad settings are in
     * jsonData. Whichever is set second calls doAdShow, which clears both.
     */
    private boolean isAdShowed;
    private boolean isAdReady;

    /**
     * Static and set from outside through setIsSplashADShowing; while true, the timer in
     * timeToDestroy does not finish the activity.
     */
    private static boolean isSplashShowing;
    /**
     * Delay in milliseconds before timeToDestroy tries to finish; a change through setTimeout only
     * affects timers started after it.
     */
    private int timeout = 3000;
    private Handler handler = null;
    /**
     * Latest created activity, used by the static setters and the consent button listeners; the
     * setters throw a NullPointerException if called before onCreate has set it.
     */
    private static SplashActivity instance;
    /**
     * True from the start when consent was stored on an earlier launch, otherwise false until
     * setCanDismissSplash(1); doAdShow copies it to AirEntryExtension.
     */
    private boolean canDismissSplash = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){ //适配刘海屏
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Lets the layout extend into the cutout on the short edges, and the flags below hide
            // the status and navigation bars.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // A missing config leaves jsonData null; the reads below check for that, so defaults
        // apply: English, no logo, no permissions.
        jsonData = AirEntryHelper.loadJSONFromAsset(this, "airentrydata.json");
        if (jsonData != null) {
            try {
                if (jsonData.has("language")) {
                    language = jsonData.getString("language");
                }
                if (jsonData.has("json_name")) {
                    jsonSrc = "https://cdn.example/video/appid/" + jsonData.getString("json_name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With "auto" the device country decides: a locale such as zh_CN has country "CN" and so
        // gives "cn", while en_US has "US" and gives "en".
        if (language.contains("auto")){
            language = Locale.getDefault().getCountry();
            if (language.contains("CN")){
                language = "cn";
            }else {
                language = "en";
            }
        }

        instance = this;
        AirEntryExtension.splashActivity = SplashActivity.this;

        // The accept button writes true under this same key, so later launches find it here.
        dataName = "accepted" + AirEntryHelper.packageCode(getApplicationContext());
        // Returning user: the logo is shown first so that uiType is already 2 when adShow runs
        // right after adStartup; in the other order adShow would return without doing anything.
        if (AirEntryHelper.getDataByBoolean(this, dataName)) {
            canDismissSplash = true;
            showLogoView();
            AirEntryHelper.initClassList(this, jsonData, "tool_class_name");
            adStartup();
            adShow();
        } else {
            // First run: ad settings load while the consent page appears after a 100 ms delay;
            // adShow is reached later through the accept button and the permission flow.
            AirEntryHelper.initClassList(this, jsonData, "tool_class_name");
            adStartup();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPAView();
                }
            }, 100);
        }

    }

    /**
     * Builds the consent page, fills the policy text from privacyCN or privacyEN as HTML, and adds
     * a line with two tappable titles that open the bundled policy and terms pages in showWebView.
     * It also runs when returning from the web page, so it inflates the layout and rebuilds
     * everything each time.
     */
    private void showPAView() {
        uiType = 0;
        int orientation = getResources().getConfiguration().orientation;
        setContentView(AirEntryHelper.getLayoutR(this, "air_entry_privacy"));
        TextView titleTxt = (TextView) findViewById(AirEntryHelper.getIdR(this, "titleTxt"));
        TextView privacyTxt = (TextView) findViewById(AirEntryHelper.getIdR(this, "privacyTxt"));
        TextView buttonTxt = (TextView) findViewById(AirEntryHelper.getIdR(this, "buttonTxt"));
        Button notAcceptButton = (Button) findViewById(AirEntryHelper.getIdR(this, "notacceptButton"));
        Button acceptButton = (Button) findViewById(AirEntryHelper.getIdR(this, "acceptButton"));
        titleTxt.setTextColor(Color.BLACK);
        privacyTxt.setTextColor(Color.GRAY);
        buttonTxt.setTextColor(Color.BLACK);

        LinearLayout linearLayout = (LinearLayout) findViewById(AirEntryHelper.getIdR(this, "privacyContainer"));
        ViewGroup.LayoutParams linearParams = linearLayout.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the container gets three fifths of the screen width; dividing first
            // truncates, so 2340 px gives 2340 / 5 = 468, times 3 = 1404.
            linearParams.width = getResources().getDisplayMetrics().widthPixels / 5 * 3;
            linearLayout.setLayoutParams(linearParams);
        }

        // Stays empty when the config or the matching key is missing, so the page then shows no
        // policy text.
        String privacyText = "";
        if (jsonData != null) {
            try {
                if (language.equals("cn")) {
                    if (jsonData.has("privacyCN")) {
                        privacyText = jsonData.getString("privacyCN");
                    }
                } else {
                    if (jsonData.has("privacyEN")) {
                        privacyText = jsonData.getString("privacyEN");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        privacyTxt.setText(Html.fromHtml(privacyText));

        //处理隐私政策和用户协议
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Both spans open a bundled page chosen by language and turn off the underline that
        // ClickableSpan draws by default.
        ClickableSpan keyClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (language.equals("cn")){
                    showWebView("app_privacy");
                }else {
                    showWebView("app_privacy_en");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan keyClick2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (language.equals("cn")){
                    showWebView("app_agreement");
                }else {
                    showWebView("app_agreement_en");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        if (language.equals("cn")) {
            notAcceptButton.setText("不同意");
            acceptButton.setText("同意");
            builder.append("请查看《隐私政策》、《用户协议》完整版");
            // Offsets 3 to 9 and 10 to 16 cover the two bracketed titles, brackets included, in
            // the Chinese sentence; editing the sentence means moving them.
            builder.setSpan(keyClick, 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(keyClick2, 10, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            buttonTxt.setText(builder);
            // These color spans are added after this setText; they still appear because the text
            // is set again from the same builder further down.
            builder.setSpan(new ForegroundColorSpan(Color.BLUE), 3, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.BLUE), 10, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            titleTxt.setText("Ready to play?");
            notAcceptButton.setText("Not accept");
            acceptButton.setText("I accept");
            builder.append("View the \"Privacy Policy\" or \"Terms of Service\"");
            // 9..25 is the first quoted title with its quotes and 29..47 the second, ending at the
            // string's last character. Any edit to the sentence must move these offsets, or the
            // click targets drift or setSpan throws on an out-of-range end.
            builder.setSpan(keyClick, 9, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(keyClick2, 29, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            buttonTxt.setText(builder);
            builder.setSpan(new ForegroundColorSpan(Color.BLUE), 9, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.BLUE), 29, 47, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // LinkMovementMethod is what lets taps on the ClickableSpans reach onClick; without it the
        // titles render but do nothing.
        buttonTxt.setMovementMethod(LinkMovementMethod.getInstance());
        buttonTxt.setText(builder);

        notAcceptButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining ends every activity of this task and then the process, so the app
                // cannot be used without consent.
                instance.finishAffinity();
                System.exit(0);
            }
        });
        acceptButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is saved before moving on, so the next launch takes the returning-user
                // path in onCreate. The logo view must come before requestPermission because
                // adShow only runs when uiType is 2.
                AirEntryHelper.saveBoolean(instance, dataName, true);
                showLogoView();
                requestPermission();
            }
        });
    }

    /**
     * Shows a bundled HTML page from assets/html with JavaScript on, passing the app name as the
     * name query parameter; the back button and the hardware back key both rebuild the consent
     * page.
     */
    private void showWebView(String webviewPath) {
        uiType = 1;
        setContentView(AirEntryHelper.getLayoutR(this, "air_entry_web_view"));
        WebView webView = (WebView) findViewById(AirEntryHelper.getIdR(this, "webview"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/html/" + webviewPath + ".html?name=" + AirEntryHelper.getAppName(this));
        ((Button) findViewById(AirEntryHelper.getIdR(this, "backButton"))).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPAView();
            }
        });
    }

    /**
     * Shows the logo screen with the configured background color and logo image; its adContainer
     * is what doAdShow later fills.
     */
    private void showLogoView() {
        uiType = 2;
        setContentView(AirEntryHelper.getLayoutR(this, "air_entry_logo"));

        String logoPath = null;
        String colorStr = null;

        if (jsonData != null) {
            try {
                if (jsonData.has("logo_path")) {
                    logoPath = jsonData.getString("logo_path");
                }
                if (jsonData.has("background_color")) {
                    colorStr = jsonData.getString("background_color");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LinearLayout logoLinearLayout = (LinearLayout) findViewById(AirEntryHelper.getIdR(this, "logoContainer"));
        if (colorStr != null){
            // Color.parseColor accepts forms such as #RRGGBB or a color name and throws
            // IllegalArgumentException for text it cannot parse.
            logoLinearLayout.setBackgroundColor(Color.parseColor(colorStr));
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int scrWidth = dm.widthPixels;
        int scrHeight = dm.heightPixels;

        Bitmap bitmap = AirEntryHelper.getBitmap(this, logoPath);
        // No view is added when no bitmap comes back, leaving only the background.
        if (bitmap != null) {
            Bitmap newBitmap = AirEntryHelper.zoomImg(bitmap, scrWidth, scrHeight);
            ImageView logoView = new ImageView(this);
            logoView.setImageBitmap(newBitmap);
            logoLinearLayout.addView(logoView);
        }
    }

    /**
     * Asks only for the listed permissions not yet granted; when all are granted, the list is
     * absent, or the system is older than Android 6.0, it goes straight to adShow.
     */
    private void requestPermission() {
        JSONArray jsonPermission = null;
        if (jsonData != null) {
            try {
                if (jsonData.has("permission")) {
                    jsonPermission = jsonData.getJSONArray("permission");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && jsonPermission != null) {
            List<String> permissionList = new ArrayList<>();
            for (int i = 0, len = jsonPermission.length(); i < len; ++i) {
                try {
                    String permission = jsonPermission.getString(i);
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(permission);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (permissionList.size() > 0) {
                String[] permissions = new String[permissionList.size()];
                permissionList.toArray(permissions);
                requestPermissions(permissions, android.os.Process.myUid());
            } else {
                adShow();
            }
        } else {
            adShow();
        }
    }

    /**
     * Continues to adShow whether the permissions were granted or denied, ignoring the request
     * code and results, so a refusal does not block the splash.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        adShow();
    }

    /**
     * Gets the ad settings ready. Without jsonSrc they come from the config alone. Otherwise a
     * stored response is applied at once if present, and a network load always follows: its result
     * is applied only when there was no stored copy, and otherwise just stored for the next
     * launch.
     */
    private void adStartup() {
        if (jsonSrc == null) {
            isAdReady = true;
            AirEntryHelper.initClassList(this, jsonData, "ad_class_name");
        } else {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
            adsJsonStr =  AirEntryHelper.getDataByString(this, "adsJsonData");
            // The per-app entry is keyed by the package name with "air." removed, so air.com.foo
            // is looked up as com.foo.
            String packageName = getPackageName().replace("air.", "");
            if (adsJsonStr != null){
                try {
                    JSONObject adsJsonData = new JSONObject(adsJsonStr);
                    // Only testModel and ads are copied into jsonData, overwriting values of the
                    // same name from the asset config; the ad classes are then set up from the
                    // merged data.
                    if (adsJsonData.has(packageName)){
                        JSONObject the_data = adsJsonData.getJSONObject(packageName);
                        if (the_data.has("testModel")){
                            JSONObject testModel = the_data.getJSONObject("testModel");
                            jsonData.put("testModel", testModel);
                        }
                        if (the_data.has("ads")){
                            JSONArray ads = the_data.getJSONArray("ads");
                            jsonData.put("ads", ads);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                isAdReady = true;
                AirEntryHelper.initClassList(this, jsonData, "ad_class_name");

                // If the show request has already come, the ad is shown now; otherwise adShow will
                // do it when the logo screen asks.
                if (isAdShowed) {
                    doAdShow();
                }
            }
            // The network load runs on a worker thread, its result on the UI thread. The StrictMode
            // policy above only logs network and disk access; it does not stop it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String newJsonStr = AirEntryHelper.loadJSONFromNet(jsonSrc);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A stored copy already made ads ready, so the fresh result is applied
                            // only when none existed; a null result still marks ads ready so the
                            // splash is not held up.
                            if (adsJsonStr == null){
                                adsJsonStr = newJsonStr;
                                try {
                                    if (adsJsonStr != null){
                                        JSONObject adsJsonData = new JSONObject(adsJsonStr);
                                        if (adsJsonData.has(packageName)){
                                            JSONObject the_data = adsJsonData.getJSONObject(packageName);
                                            if (the_data.has("testModel")){
                                                JSONObject testModel = the_data.getJSONObject("testModel");
                                                jsonData.put("testModel", testModel);
                                            }
                                            if (the_data.has("ads")){
                                                JSONArray ads = the_data.getJSONArray("ads");
                                                jsonData.put("ads", ads);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                isAdReady = true;
                                AirEntryHelper.initClassList(SplashActivity.this, jsonData, "ad_class_name");

                                if (isAdShowed) {
                                    doAdShow();
                                }
                            }
                            // The field then holds the fresh result in both cases, and it is saved
                            // only when non-null, replacing the stored copy read at the next
                            // launch.
                            adsJsonStr = newJsonStr;

                            if (adsJsonStr != null){
                                AirEntryHelper.saveString(SplashActivity.this, "adsJsonData", adsJsonStr);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Records the request to show the ad, but only from the logo screen; it shows now if the
     * settings are ready and otherwise waits for adStartup.
     */
    private void adShow() {
        if (this.uiType != 2){
            return;
        }
        isAdShowed = true;
        if (isAdReady) {
            doAdShow();
        }
    }

    /**
     * Clears both flags so that another ready and show pair is needed before a second call, fills
     * adContainer with the splash ad from the merged config, and starts the close timer.
     */
    private void doAdShow() {
        isAdReady = false;
        isAdShowed = false;
        AirEntryHelper.showSplashAD((FrameLayout) findViewById(AirEntryHelper.getIdR(this, "adContainer")), jsonData);
        timeToDestroy();
        AirEntryExtension.canDismissSplash = canDismissSplash;
    }

    /**
     * 1 means true and any other value false; the timer reads this only when it fires.
     */
    public static void setIsSplashADShowing(int isShowing) {
        isSplashShowing = isShowing == 1;
    }

    /**
     * Also sets AirEntryExtension's flag when given 1, but a 0 does not clear that flag once it is
     * set.
     */
    public static void setCanDismissSplash(int canDismiss) {
        instance.canDismissSplash = canDismiss == 1;
        if (instance.canDismissSplash){
            AirEntryExtension.canDismissSplash = true;
        }
    }

    public static void setTimeout(int timeout) {
        instance.timeout = timeout;
    }

    /**
     * Waits timeout milliseconds, 3000 by default, then finishes unless a splash ad is reported
     * showing at that moment; it does not check again later.
     */
    private void timeToDestroy(){
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isSplashShowing){
                    finish();
                }
            }
        }, timeout);
    }

    @Override
    public void finish() {
        // Pending timer callbacks are dropped so the delayed finish cannot run again after the
        // activity ends.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
        AirEntryExtension.isSplashDismissed = true;
        // The dismissed flag is set before the event is sent, so listeners already see the splash
        // as dismissed.
        AirEntryExtension.dispatchStatusEventAsync("onSplashDismiss", adsJsonStr == null ? "null" : adsJsonStr);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: on the web page it returns to the consent page, and on the
        // consent and logo screens it does nothing, so the splash cannot be left this way.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (uiType == 1){
                showPAView();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows str as a short toast on this activity.
     */
    protected void showTip(final String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }
}
