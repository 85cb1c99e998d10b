/*
 * A Cordova plugin that forwards the activity's incoming intents to JavaScript listeners, launches
 * other apps or URLs, and reports whether a package is installed. An intent that arrives before
 * any listener registers is held in lastEvent and delivered when onExternalInvoke registers a
 * callback. Each callback is kept open, so later intents reuse it. launchApp picks one of three
 * paths: whether the string parses as an absolute URI, whether universalOnly is set, and whether a
 * package name is given.
 */
package com.sellemex.cordova.externalintent;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalIntentPlugin extends CordovaPlugin {

    private static final String TAG = "ExternalIntentPlugin";

    private static final String ACTION_LAUNCHAPP = "launchApp";
    private static final String ACTION_ISAPPINSTALLED = "isAppInstalled";
    private static final String ACTION_GETLAUNCHDATA = "onExternalInvoke";

    /**
     * Callbacks registered by onExternalInvoke. Finished ones are pruned before each dispatch, and
     * every remaining one receives every intent.
     */
    List<CallbackContext> listeners = new ArrayList<CallbackContext>();
    /**
     * Holds at most one pending intent, so a newer intent overwrites an older undelivered one.
     */
    private Intent lastEvent;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The activity's starting intent is handled here, so an app opened by an external link
        // queues that intent until JavaScript listens.
        Intent intent = cordova.getActivity().getIntent();
        handleIntent(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Action names are compared case-insensitively, so "LAUNCHAPP" also matches.
        if (ACTION_GETLAUNCHDATA.equalsIgnoreCase(action)) {
            executeGetLaunchData(callbackContext);
            return true;
        } else if (ACTION_LAUNCHAPP.equalsIgnoreCase(action)) {

            String uri = args.getString(0);
            // optJSONObject yields null when the second argument is missing or not an object,
            // which leaves the LaunchOptions defaults in place.
            JSONObject options = args.optJSONObject(1);

            LaunchOptions launchOptions = new LaunchOptions();
            if (options != null) {
                launchOptions.universalOnly = options.optBoolean("universalOnly");
                // optString gives "" rather than null for a missing key, and the TextUtils.isEmpty
                // checks below treat that as no package.
                launchOptions.packageName = options.optString("packageName");
            }
            executeLaunchApp(uri, launchOptions, callbackContext);
            return true;
        } else if (ACTION_ISAPPINSTALLED.equalsIgnoreCase(action)) {
            String packageName = args.getString(0);
            executeIsAppInstalled(packageName, callbackContext);
            return true;
        }
        callbackContext.error("Invalid action '" + action + "'");
        return false;
    }

    public void executeGetLaunchData(CallbackContext callbackContext) {
        // The callback is added before the queued intent is replayed, so handleIntent finds a
        // listener and delivers the intent instead of queuing it again.
        listeners.add(callbackContext);
        // Deliver any intent that was queued before a listener registered
        if (lastEvent != null) {
            handleIntent(lastEvent);
        }
    }

    public void executeLaunchApp(String url, LaunchOptions options, CallbackContext callbackContext) {

        PackageManager pm = cordova.getContext().getPackageManager();
        Boolean isUrl = false;
        Uri parsed = null;
        try {
            parsed = Uri.parse(url);
            isUrl = parsed.isAbsolute();
        } catch (Exception ignore) {
        }

        if (options.universalOnly && isUrl && !TextUtils.isEmpty(options.packageName)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(options.packageName);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
            }

            try {
                cordova.getContext().startActivity(intent);
            } catch (Exception e) {
                callbackContext.sendPluginResult(errorResult(-200, "no universal apps"));
                return;
            }
        } else if (isUrl && TextUtils.isEmpty(options.packageName)) {
            // just open the URL
            cordova.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {

            // Reached for non-URL strings, or when a package name comes with a URL but
            // universalOnly is false. A null launch intent is reported as -100.
            Intent launchIntent = pm.getLaunchIntentForPackage(options.packageName);
            if (launchIntent == null) {
                callbackContext.sendPluginResult(errorResult(-100, "app not installed"));
                return;
            }
            if (parsed != null) {
                for (String key : parsed.getQueryParameterNames()) {
                    launchIntent.putExtra(key, parsed.getQueryParameter(key));
                }
            }
            cordova.getContext().startActivity(launchIntent);
        }
        callbackContext.success();
        if (options.shouldFinish) {
            cordova.getActivity().finish();
        }
    }

    public void executeIsAppInstalled(String packageName, CallbackContext callbackContext) {
        PackageManager pm = cordova.getContext().getPackageManager();

        try {
            // getPackageInfo throws for an unknown package. Any exception here is reported as an
            // OK result of false rather than as an error.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
        } catch (Exception e) {
            Log.e(TAG, "app not installed", e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
        }
    }

    private void pruneListeners() {
        Iterator<CallbackContext> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            CallbackContext cb = iterator.next();
            if (cb.isFinished()) {
                iterator.remove();
            }
        }
    }

    private void handleIntent(Intent intent) {

        // Pruning comes first, so a listener whose callback has finished no longer counts and the
        // intent is queued instead.
        pruneListeners();

        // If there are no listeners registered then queue until someone wants it
        if (listeners.size() == 0) {
            lastEvent = intent;
            return;
        }

        // intentToJSON may return null. In that case nothing is sent, but the pending event is
        // still cleared.
        JSONObject json = intentToJSON(intent);
        if (json != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
            // Keeping the callback lets the same listener receive later intents.
            pluginResult.setKeepCallback(true);

            for (CallbackContext listener : listeners) {
                listener.sendPluginResult(pluginResult);
            }
        }

        // The event has been dispatched so we don't need to wait anymore
        lastEvent = null;

    }

    /**
     * Produces {"data": dataString, "extras": {...}}, with JSONObject.wrap converting bundle
     * values. A null data string means put leaves no "data" key.
     */
    private static JSONObject intentToJSON(Intent intent) {

        JSONObject jsonIntent = new JSONObject();
        String data = intent.getDataString();
        try {
            jsonIntent.put("data", data);
            if (intent.getExtras() != null) {
                JSONObject extras = new JSONObject();

                Bundle bundle = intent.getExtras();

                for (String key : bundle.keySet()) {
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
                jsonIntent.put("extras", extras);

            }
        } catch (JSONException e) {
            return null;
        }
        return jsonIntent;
    }

    /**
     * The error payload has the shape {"code": code, "message": message}, for example code -100
     * when no launch intent exists.
     */
    public static PluginResult errorResult(int code, String message) {
        try {
            JSONObject jsonErr = new JSONObject();
            jsonErr.put("code", code);
            jsonErr.put("message", message);
            return new PluginResult(PluginResult.Status.ERROR, jsonErr);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Options for launchApp. Fields that are not set keep the Java defaults of false and null.
     */
    class LaunchOptions {
        public boolean shouldFinish;
        public String packageName;
        public boolean universalOnly;
    }

}
