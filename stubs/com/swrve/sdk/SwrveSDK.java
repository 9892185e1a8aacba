/*
 * createInstance ignores the application and apiKey arguments, where the real SDK needs them to
 * set itself up.
 */
package com.swrve.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.swrve.sdk.config.SwrveConfig;

import java.util.Map;

/**
 * Small replacement for the Swrve SDK (not served): it sends nothing anywhere and logs, under the
 * tag "Swrve", each call that it is given with its values.
 */
public class SwrveSDK {

    private static final String TAG = "Swrve";

    public static void createInstance(Application application, int appId, String apiKey, SwrveConfig config) {
        Log.i(TAG, "createInstance appId=" + appId + ", " + config);
    }

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate " + activity.getClass().getSimpleName());
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity.getClass().getSimpleName());
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy " + activity.getClass().getSimpleName());
    }

    public static void onLowMemory() {
        Log.i(TAG, "onLowMemory");
    }

    public static void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public static void userUpdate(Map<String, String> attributes) {
        Log.i(TAG, "userUpdate " + attributes);
    }

    public static void event(String name, Map<String, String> payload) {
        Log.i(TAG, "event " + name + " " + payload);
    }

    public static void purchase(String item, String currency, int cost, int quantity) {
        Log.i(TAG, "purchase " + item + " " + currency + " cost=" + cost + " quantity=" + quantity);
    }
}
