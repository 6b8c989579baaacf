/*
 * Static utilities for the splash code: reading JSON text from an asset or an HTTP GET, keeping
 * booleans and strings in one private preferences file, finding resource ids by name, loading and
 * fitting asset bitmaps, and calling static methods of classes named in a JSON config by
 * reflection. The loading methods print failures and return null or 0 instead of throwing, so
 * callers must check for those values. The reflective calls skip any class that fails.
 * initClassList and showSplashAD pass the whole config on to every class they call.
 */
package com.galralix.ane.entry;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirEntryHelper {
    /**
     * All get and save methods open this one file in MODE_PRIVATE, so a key written by saveBoolean
     * is seen by getDataByBoolean.
     */
    private static final String PREFS_NAME = "air_entry";

    /** The asset parsed as JSON, or null when it is missing or not JSON. */
    public static JSONObject loadJSONFromAsset(Context context, String fileName) {
        try {
            return new JSONObject(readString(context.getAssets().open(fileName)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The body of a GET, or null on any failure or an answer other than 200. */
    public static String loadJSONFromNet(String url) {
        try {
            // openConnection does not connect yet; getResponseCode below sends the GET, and a
            // refused connection throws there and becomes null in the outer catch.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return readString(connection.getInputStream());
            } finally {
                // Runs on the 200 path as well, after readString has read and closed the stream.
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects every byte before decoding, so a UTF-8 character split across two 4096-byte reads
     * still decodes intact; the finally closes the stream even if read throws.
     */
    private static String readString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The versionCode, so that consent is asked again after an update. */
    public static int packageCode(Context context) {
        try {
            // Looks up the app's own package; if it is not found, the catch returns 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getDataByBoolean(Context context, String key) {
        // A key never saved gives false.
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after in the same process already sees the value.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getDataByString(Context context, String key) {
        // A key never saved gives null.
        return getPreferences(context).getString(key, null);
    }

    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getLayoutR(Context context, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists in the app's
        // package, so callers get 0 rather than an exception.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getIdR(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The asset at path decoded, or null when path is null or the asset can't be read. */
    public static Bitmap getBitmap(Context context, String path) {
        if (path == null) {
            return null;
        }
        try {
            InputStream in = context.getAssets().open(path);
            try {
                // decodeStream returns null for data it can't decode, so null can also come from a
                // readable asset.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The bitmap as large as fits in width by height, its proportions kept. */
    public static Bitmap zoomImg(Bitmap bitmap, int width, int height) {
        // The smaller ratio keeps both sides inside the box, scaling up as well as down: a 200x100
        // bitmap into 1080x1920 gives min(5.4, 19.2) = 5.4, so 1080x540.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /** Calls init(Activity, JSONObject) of each class that the config names under key. */
    public static void initClassList(Activity activity, JSONObject config, String key) {
        callEach(config, key, "init", new Class[]{Activity.class, JSONObject.class}, new Object[]{activity, config});
    }

    /** Calls showSplashAD(FrameLayout, JSONObject) of each class named under "ad_class_name". */
    public static void showSplashAD(FrameLayout container, JSONObject config) {
        callEach(config, "ad_class_name", "showSplashAD", new Class[]{FrameLayout.class, JSONObject.class}, new Object[]{container, config});
    }

    // A class that can't be loaded, or lacks the method, is printed and skipped.
    private static void callEach(JSONObject config, String key, String methodName, Class<?>[] types, Object[] args) {
        // A null config, or a key that is missing or not an array, calls nothing.
        JSONArray classNames = config == null ? null : config.optJSONArray(key);
        if (classNames == null) {
            return;
        }
        for (int i = 0; i < classNames.length(); i++) {
            try {
                // getMethod finds only public methods with exactly these parameter types, and
                // invoke with a null receiver works only for static ones; each class has its own
                // try, so one failure doesn't stop the rest.
                Class.forName(classNames.getString(i)).getMethod(methodName, types).invoke(null, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
