/*
 * Contract for receiving the outcome of a runtime permission request, matched by request code.
 */
package org.apache.cordova.inappbrowser.vendor

interface PermissionsResultHandler {
    fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray)

}
