/*
 * Starts MainActivity under Robolectric with the key-store stub installed, drains the main looper,
 * and exposes the activity, its plugin manager and its WebView. exec calls a plugin's execute with
 * a raw JSON argument string and a recording CallbackContext. It then idles the looper, so replies
 * posted to the main thread are captured before the caller reads them.
 */
package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.fenvito.MainActivity;
import com.fenvito.stubs.AndroidKeyStoreStub;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as Android does and calls its plugins as cordova.js would. */
public final class AppHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private AppHost(Intent intent) {
        // Installed before setup, so plugins that touch the key store while starting already find
        // it.
        AndroidKeyStoreStub.install();
        // setup runs the activity through create, start, resume and visible, so onCreate's loadUrl
        // has already been called.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Draining the looper lets work posted during start finish before a test looks at
        // anything.
        idle();
    }

    public static AppHost start() {
        return new AppHost(null);
    }

    public static AppHost start(Intent intent) {
        return new AppHost(intent);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public PluginManager plugins() {
        return activity.appView.getPluginManager();
    }

    public WebView webView() {
        return (WebView) activity.appView.getView();
    }

    /** Runs one action of the plugin registered as service; the returned call holds its results. */
    public Call exec(String service, String action, String rawArgs) throws Exception {
        Call call = new Call(activity.appView);
        // execute receives the raw JSON text; handled records its return value, which is false for
        // an action the plugin does not take.
        call.handled = plugins().getPlugin(service).execute(action, rawArgs, call);
        idle();
        return call;
    }

    public static final class Call extends CallbackContext {
        /**
         * Every result is kept in order, including repeated ones sent with keepCallback, as the
         * intent-listener test counts.
         */
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;

        Call(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
            // super still sends the result on to the web view as a real callback context would.
            super.sendPluginResult(result);
        }

        public PluginResult last() {
            // null before any reply, so ok() is false for a call that has not answered.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        public boolean ok() {
            return last() != null && last().getStatus() == PluginResult.Status.OK.ordinal();
        }

        /** The last result's message: a string as it is, anything else as JSON. */
        public String message() {
            PluginResult last = last();
            // Needs at least one result: a string message comes back as is, and any other type as
            // its JSON text, for example true becomes the text true.
            return last.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? last.getStrMessage() : last.getMessage();
        }
    }
}
