// Stand-in for an ad SDK that the config names under "ad_class_name": no ad service is rebuilt.
// It registers the config's "ads" entries and shows a placeholder block for the splash entry.
package com.example.adsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdSdk {
    private static JSONArray adUnits;

    public static void init(Activity activity, JSONObject config) {
        adUnits = config.optJSONArray("ads");
    }

    public static void showSplashAD(FrameLayout container, JSONObject config) {
        for (int i = 0; adUnits != null && i < adUnits.length(); i++) {
            JSONObject unit = adUnits.optJSONObject(i);
            if (unit != null && "splash".equals(unit.optString("type"))) {
                TextView ad = new TextView(container.getContext());
                ad.setText("AD " + unit.optString("id"));
                ad.setTextColor(Color.WHITE);
                ad.setBackgroundColor(Color.parseColor("#2E7D32"));
                ad.setGravity(Gravity.CENTER);
                container.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80, Gravity.BOTTOM));
                return;
            }
        }
    }
}
