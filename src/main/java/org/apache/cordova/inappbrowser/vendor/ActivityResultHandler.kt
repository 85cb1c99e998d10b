package org.apache.cordova.inappbrowser.vendor

import android.content.Intent

/**
 * Receives the result of an activity started through InAppBrowserBridge.startActivityForResult.
 */
interface ActivityResultHandler {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
