/*
 * Keeps one boolean flag in a private preferences file and runs blocking HTTP GETs that turn every
 * failure into an empty string. `isAdEnabled` and `setAdStatus` reach the same file through
 * `prefs()`, so a value written by `setAdStatus` is what later reads return. `apply()` writes to
 * disk in the background but updates the in-memory value at once, so a read right after sees the
 * new flag.
 */
package com.obrenix.speedtest.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the ad switch in the app's preferences and fetches small texts over HTTP.
 */
public class SystemUtils {
    private static final String PREFS = "speedtest";
    private static final String KEY_AD_ENABLED = "ad_enabled";
    /**
     * Milliseconds. It applies separately to connecting and to each read, so a slow body can take
     * longer than this in total.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Ads stay off until setAdStatus stores them as on.
     */
    public static boolean isAdEnabled(Context context) {
        return prefs(context).getBoolean(KEY_AD_ENABLED, false);
    }

    public static void setAdStatus(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_AD_ENABLED, enabled).apply();
    }

    /**
     * Returns the response body, or "" when the request fails.
     */
    public static String httpGet(String url) {
        // Blocks on the network, so Android callers must run it off the main thread.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200, including other 2xx codes, gives the same empty result as
            // a network error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Decodes the whole body as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        } finally {
            // Runs on every path, including the early return for a non-200 status and the
            // `IOException` branch.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
