/*
 * Implements a Cordova plugin that handles a single action, open. On the UI thread, open builds a
 * full-screen dialog holding a JavaScript-enabled WebView, attaches a PayrailzBridge to it and
 * loads the given URL. The bridge reaches that WebView through getWebView, and it sends permission
 * requests and activity launches through this plugin. For each request, the plugin stores the
 * handler in a field and asks Cordova, naming this plugin as the receiver. Cordova's later
 * callback is then passed on to the stored handler. Only one handler of each kind is held, so a
 * newer request replaces the older one.
 */
package org.apache.cordova.inappbrowser;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.inappbrowser.vendor.ActivityResultHandler;
import org.apache.cordova.inappbrowser.vendor.InAppBrowserBridge;
import org.apache.cordova.inappbrowser.vendor.PayrailzBridge;
import org.apache.cordova.inappbrowser.vendor.PermissionsResultHandler;
import org.json.JSONException;

/**
 * In-app browser: "open" shows a URL in a WebView in a full-screen dialog that back closes, with
 * the PayrailzBridge interfaces added; permission requests and activity results of the bridge go
 * through Cordova and back to it.
 */
public class InAppBrowser extends CordovaPlugin implements InAppBrowserBridge {

    /**
     * Assigned inside open's UI-thread task, so it stays null until that task has run; getWebView
     * returns it as it is.
     */
    private WebView inAppWebView;
    private PermissionsResultHandler permissionsResultHandler;
    private ActivityResultHandler activityResultHandler;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (!"open".equals(action)) {
            return false;
        }
        final String url = args.getString(0);
        // Views are built on the main thread, and success is sent from inside the task, only after
        // the dialog is shown.
        cordova.getActivity().runOnUiThread(() -> {
            Dialog dialog = new Dialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar_Fullscreen);
            inAppWebView = new WebView(cordova.getActivity());
            inAppWebView.getSettings().setJavaScriptEnabled(true);
            // Links open inside the in-app browser rather than in another app.
            inAppWebView.setWebViewClient(new WebViewClient());
            dialog.setContentView(inAppWebView);
            // The field is already assigned here, so the bridge's setup sees this WebView through
            // getWebView, and its interfaces exist before the first page loads.
            new PayrailzBridge(this).setup();
            inAppWebView.loadUrl(url);
            dialog.show();
            callbackContext.success();
        });
        // True tells Cordova the action was handled even though the dialog appears later; any
        // other action returned false above.
        return true;
    }

    @Override
    public WebView getWebView() {
        return inAppWebView;
    }

    @Override
    public void requestPermissions(PermissionsResultHandler handler, String[] permissions, int requestCode) {
        permissionsResultHandler = handler;
        cordova.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionsResultHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void startActivityForResult(ActivityResultHandler handler, Intent intent, int requestCode) {
        activityResultHandler = handler;
        cordova.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        activityResultHandler.onActivityResult(requestCode, resultCode, intent);
    }
}
