package org.apache.cordova.inappbrowser.vendor

import android.content.Intent
import android.webkit.WebView

/**
 * The in-app browser that hosts a PayrailzBridge: it owns the WebView and hands permission
 * requests and activity results on to Cordova and back to the given handler.
 */
interface InAppBrowserBridge {
    fun getWebView(): WebView

    fun requestPermissions(handler: PermissionsResultHandler, permissions: Array<String>, requestCode: Int)

    fun startActivityForResult(handler: ActivityResultHandler, intent: Intent, requestCode: Int)
}
