/*
 * Bridges a WebView page to Android contacts and printing. setup registers three objects as
 * JavaScript globals on the listener's WebView. Their @JavascriptInterface methods either return a
 * string directly or reply later by evaluating a named JavaScript function. Permission requests
 * and activity-for-result launches go through the listener, which passes results back through
 * onRequestPermissionsResult and onActivityResult. The bridge keeps one pending request code and
 * callback for each kind, so a newer request replaces an unanswered one. The callback overloads
 * build a reply like name(value) and run it on the activity's UI thread; replies are dropped when
 * the WebView's context is not an Activity.
 */
package org.apache.cordova.inappbrowser.vendor

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * Looks the column up by name on each call, then reads that column from the cursor's current row.
 */
internal fun Cursor.getString(colName: String) = getString(getColumnIndex(colName))

internal fun Cursor.getInt(colName: String) = getInt(getColumnIndex(colName))

class PayrailzBridge(val listener: InAppBrowserBridge) : PermissionsResultHandler,
    ActivityResultHandler {
    // Maps each JavaScript global name to its object; it stays unset until setup runs.
    lateinit var interfaces: Map<String, Any>
    var permissionRequestCode: Int = 0
    // Name of the JavaScript function to call when the pending request with permissionRequestCode
    // completes.
    var permissionRequestCallback: String? = null

    var activityForResultRequestCode: Int = 0
    var activityForResultRequestCallback: ((Int, Intent?) -> Unit)? = null

    // Must run before the page uses any of these globals. Objects added with
    // addJavascriptInterface become visible to pages loaded after registration.
    fun setup(){
        this.interfaces = mapOf(
            "PayrailzGetContacts" to GetContacts(this),
            "PayrailzPickContact" to PickContact(this),
            "PayrailzPrintHtml" to PrintHtml(this)
        )

        val webView = listener.getWebView()
        this.interfaces.entries.forEach {
            webView.addJavascriptInterface(it.value, it.key)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // grantResults is not passed on, so the page gets a call with no arguments and must ask
        // getContactsAuthorizationStatus for the outcome.
        if (requestCode == permissionRequestCode) {
            callback(permissionRequestCallback)
            permissionRequestCallback = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == activityForResultRequestCode) {
            // The callback is cleared after one use, so a repeat result with the same code invokes
            // nothing.
            activityForResultRequestCallback?.invoke(resultCode, data)
            activityForResultRequestCallback = null
        }
    }

    private fun callback(name: String?) {
        this.innerCallback(name, "")
    }

    // Wraps the value in double quotes so it arrives as a JavaScript string; for example,
    // callback("cb", "denied") evaluates cb("denied").
    private fun callback(name: String?, retval: String) {
        this.innerCallback(name, "\"$retval\"")
    }

    private fun callback(name: String?, retval: Boolean) {
        this.innerCallback(name, if (retval) "true" else "false")
    }

    // A null object becomes undefined; for example, a cancelled pick evaluates cb(undefined).
    private fun callback(name: String?, retval: JSONObject?) {
        val str = retval?.toString() ?: "undefined"
        this.innerCallback(name, str)
    }

    private fun innerCallback(name: String?, retval: String) {
        this.getActivity()?.runOnUiThread {
            // A null name leaves only the parenthesised value.
            this.getWebView().evaluateJavascript("${name ?: ""}($retval)", null)
        }
    }

    private fun getWebView() = this.listener.getWebView()

    private fun getContext() = this.getWebView().context

    // Null when the WebView's context is not an Activity; every runOnUiThread step guarded by it
    // is then skipped.
    private fun getActivity() = this.getContext() as? Activity

    private fun getPackageManager() = this.getContext().packageManager

    fun requestPermissions(
        permissions: Array<String>,
        requestCode: Int,
        callback: String
    ) {
        // Stored before the request so onRequestPermissionsResult can match the result whenever it
        // arrives.
        permissionRequestCode = requestCode
        permissionRequestCallback = callback

        this.getActivity()?.runOnUiThread {
            this.listener.requestPermissions(this, permissions, requestCode)
        }
    }

    fun startActivityForResult(intent: Intent, requestCode: Int, callback: (Int, Intent?) -> Unit) {
        activityForResultRequestCode = requestCode
        activityForResultRequestCallback = callback
        // Unlike requestPermissions, this is not posted to the UI thread, so it runs on the
        // calling thread.
        listener.startActivityForResult(this, intent, requestCode)
    }

    // Shared base of the two contact objects. Each subclass instance has its own
    // permissionRequested flag, and both use the same permission request code.
    open class BaseContacts(val connect: PayrailzBridge) {
        val REQUEST_CONTACTS = 39652
        /**
         * Column order here does not matter, because every read goes through the name-based Cursor
         * extensions above.
         */
        val projection = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Email.ADDRESS
        )
        /**
         * Four values that fill the four placeholders of the MIMETYPE IN (?, ?, ?, ?) selections
         * below.
         */
        val dataMimeTypes = arrayOf(
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        )

        /**
         * Set once authorizeGetContacts has been called on this instance, so the status check can
         * tell a refusal apart from never having asked.
         */
        var permissionRequested = false

        /**
         * Copies fields from one Data row into contact according to the row's MIME type. Rows of
         * other types leave contact unchanged, and a later row of the same type overwrites earlier
         * values.
         */
        fun parseCursorData(cur: Cursor, contact: JSONObject) {
            when (cur.getString("mimetype")) {
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                    contact.put(
                        "firstName",
                        cur.getString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                    )
                    contact.put(
                        "lastName",
                        cur.getString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
                    )
                }

                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE ->
                    contact.put(
                        "company",
                        cur.getString(ContactsContract.CommonDataKinds.Organization.COMPANY)
                    )

                // A phone row is stored when no number is held yet or when it is a mobile number.
                // For example, home then mobile keeps the mobile, and mobile then home also keeps
                // the mobile.
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                    // a mobile number replaces any number stored before it
                    if (contact.has("mobilePhone")
                        && cur.getInt(ContactsContract.CommonDataKinds.Phone.TYPE) != ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        // skip
                    } else {
                        contact.put(
                            "mobilePhone",
                            cur.getString(ContactsContract.CommonDataKinds.Phone.NUMBER)
                        )
                    }
                }

                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                    contact.put(
                        "email",
                        cur.getString(ContactsContract.CommonDataKinds.Email.ADDRESS)
                    )
                }
            }
        }

        @JavascriptInterface
        fun getContactsAuthorizationStatus(callback: String) {
            connect.getActivity()?.runOnUiThread {
                // Checks run in order: a granted permission gives "authorized", a rationale to
                // show gives "explain", an earlier request on this instance gives "denied", and
                // anything else gives "unknown".
                val result = when {
                    ContextCompat.checkSelfPermission(
                        connect.getContext(),
                        Manifest.permission.READ_CONTACTS
                    ) == PackageManager.PERMISSION_GRANTED -> "authorized"

                    ActivityCompat.shouldShowRequestPermissionRationale(
                        connect.getActivity()!!,
                        Manifest.permission.READ_CONTACTS
                    ) -> "explain"

                    permissionRequested -> "denied"

                    else -> "unknown"
                }

                connect.callback(callback, result)
            }
        }

        @JavascriptInterface
        fun authorizeGetContacts(callback: String) {
            // Set before the request, so a later status check reports "denied" rather than
            // "unknown" if the user refuses.
            permissionRequested = true
            connect.requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_CONTACTS, callback)
        }

        @JavascriptInterface
        fun goToSettings(callback: String) {
            val intentSettings = Intent()
            intentSettings.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intentSettings.data = Uri.fromParts("package", connect.getContext().packageName, null)

            // The JavaScript callback runs right after the settings screen is launched, not when
            // the user returns.
            connect.getActivity()?.startActivity(intentSettings)

            connect.callback(callback)
        }
    }

    class GetContacts(connect: PayrailzBridge) : BaseContacts(connect) {
        @JavascriptInterface
        fun getContacts(): String {
            val cr: ContentResolver = connect.getContext().contentResolver
            // Sorting by CONTACT_ID keeps each contact's rows next to each other, which the
            // grouping loop below relies on.
            val cur: Cursor? = cr.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                "${ContactsContract.Data.MIMETYPE} IN (?, ?, ?, ?)",
                dataMimeTypes,
                ContactsContract.Data.CONTACT_ID,
            )

            var contact: JSONObject? = null
            val result = JSONArray()

            if ((cur?.count ?: 0) > 0) {
                while (cur != null && cur.moveToNext()) {
                    val id = cur.getString(ContactsContract.Data.CONTACT_ID)
                    // A new object starts whenever the id changes. For example, rows with ids 5, 5
                    // and 7 give two objects, and the first merges both rows for id 5.
                    if (contact == null || contact.getString("id") != id) {
                        contact = JSONObject()
                        contact.put("id", id)
                        result.put(contact)
                    }

                    parseCursorData(cur, contact)
                }
            }

            cur?.close()

            return result.toString()
        }
    }

    class PickContact(connect: PayrailzBridge) : BaseContacts(connect) {
        val REQUEST_PICK_CONTACT = 10838

        /**
         * Built fresh on each call; isEnabled and pickContact use the same intent.
         */
        fun getIntent(): Intent {
            return Intent(Intent.ACTION_PICK).apply {
                type = ContactsContract.Contacts.CONTENT_TYPE
            }
        }

        @JavascriptInterface
        fun isEnabled(): String {
            val intent = getIntent()
            val packageManager = connect.getContext().packageManager
            // "true" when some installed activity can handle the pick intent.
            return if (null != intent.resolveActivity(packageManager)) {
                "true"
            } else {
                "false"
            }
        }

        @JavascriptInterface
        fun pickContact(callback: String) {
            // The lambda runs later from onActivityResult; a result other than RESULT_OK skips the
            // queries and reports undefined.
            connect.startActivityForResult(getIntent(), REQUEST_PICK_CONTACT) { resultCode, intent ->
                var contact: JSONObject? = null
                if (resultCode == Activity.RESULT_OK) {
                    val cr: ContentResolver = connect.getContext().contentResolver

                    // The picked URI is resolved to the contact's _ID, which the Data query below
                    // then filters by.
                    val cContactId: Cursor? = cr.query(
                        intent!!.data!!,
                        arrayOf(ContactsContract.Contacts._ID),
                        null,
                        null,
                        null
                    )

                    cContactId!!.moveToFirst()
                    val pickedContactId = cContactId.getLong(0)
                    cContactId.close()

                    // The selection arguments are the id followed by the four MIME types, giving
                    // five values for the five placeholders.
                    val cNames: Cursor? = cr.query(
                        ContactsContract.Data.CONTENT_URI,
                        projection,
                        "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} IN (?, ?, ?, ?)",
                        arrayOf(pickedContactId.toString()) + dataMimeTypes,
                        null,
                    )

                    // contact stays null when the contact has no rows of the four types, so the
                    // page receives undefined.
                    if ((cNames?.count ?: 0) > 0) {
                        contact = JSONObject()
                        while (cNames != null && cNames.moveToNext()) {
                            parseCursorData(cNames, contact)
                        }
                    }
                    cNames?.close()
                }

                connect.callback(callback, contact)
            }
        }
    }

    class PrintHtml(val connect: PayrailzBridge) {
        /**
         * Resolved once, when setup constructs this object. It is null if no Activity is available
         * then, and every print is then skipped while still reporting true.
         */
        private val printManager = when (val activity = connect.getActivity()) {
            null -> null
            else -> activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        }
        /**
         * Holds the off-screen WebView being loaded for printing until its page finishes; a new
         * print replaces it.
         */
        var webView: WebView? = null

        @JavascriptInterface
        fun isPrintAvailable(): Boolean = this.printManager != null

        @JavascriptInterface
        fun printHtml(html: String?, name: String?, callback: String?) {
            val activity = connect.getActivity()
            activity?.runOnUiThread {
                // With no html, the bridge's own WebView is printed at once. Otherwise the markup
                // is loaded into a new WebView and printed when loading finishes.
                when(html){
                    null -> this.createPrintJob(name, callback) { documentName ->
                        this.connect.getWebView().createPrintDocumentAdapter(documentName)
                    }
                    else -> {
                        // Must run before the load below, because the load goes through the field
                        // this call sets.
                        this.createPrintingWebView(name, callback)

                        this.webView!!.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8",null,)
                    }
                }
            }
        }

        @JavascriptInterface
        fun printUrl(url: String, name: String?, callback: String?) {
            val activity = connect.getActivity()
            activity?.runOnUiThread {
                if (url.startsWith("data:")) {
                    // Splits a data URL. For "data:application/pdf;base64," followed by a payload,
                    // mimeType is "application/pdf", encoding is "base64" and data is the payload.
                    val mimeTypeEnd = url.indexOf(";")
                    val mimeType = url.substring(5, mimeTypeEnd)

                    val encodingEnd = url.indexOf(",", mimeTypeEnd)
                    val encoding = url.substring(mimeTypeEnd + 1, encodingEnd)

                    val data = url.substring(encodingEnd + 1)

                    when {
                        // A PDF payload goes straight to the print framework as base64 text; any
                        // other type is rendered in a WebView first.
                        mimeType.contains("pdf") ->
                            this.createPrintJob(name, callback) {
                                PdfDocumentAdapter(data, it)
                            }

                        else -> {
                            this.createPrintingWebView(name, callback)
                            this.webView!!.loadData(data, mimeType, encoding)
                        }
                    }
                } else {
                    this.createPrintingWebView(name, callback)
                    this.webView!!.loadUrl(url)
                }
            }
        }

        private fun createPrintingWebView(name: String?, callback: String?){
            this.webView = WebView(this.connect.getActivity()!!)
            this.webView!!.webViewClient = object : WebViewClient() {
                // Printing starts only after the page has loaded, using the WebView that finished;
                // the field is then cleared.
                override fun onPageFinished(view: WebView, url: String) {
                    this@PrintHtml.createPrintJob(name, callback) {
                        view.createPrintDocumentAdapter(it)
                    }

                    this@PrintHtml.webView = null
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Returning false keeps every navigation inside this WebView instead of
                    // handing it to another app.
                    return false
                }
            }
        }

        /**
         * printAdapter is called with the chosen document name, so the adapter's title matches the
         * job name.
         */
        private fun createPrintJob(name: String?, callback: String?, printAdapter: (String) -> PrintDocumentAdapter){
            if (this.printManager != null) {
                val documentName = name ?: "Examplepay Document"
                val printAttributes = PrintAttributes.Builder().build()
                this.printManager.print(documentName, printAdapter(documentName), printAttributes)
            }

            // Reports true whenever it runs, whether or not a print manager was available to start
            // the job.
            this.connect.callback(callback, true)
        }

        /**
         * Prints a PDF supplied as base64 text; name is used as the PrintDocumentInfo name.
         */
        class PdfDocumentAdapter(val base64Data: String, val name: String) : PrintDocumentAdapter() {

            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback,
                bundle: Bundle
            ) {
                if (cancellationSignal != null && cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                    return
                }

                // The page count is left unknown because the PDF is never parsed here.
                val builder = PrintDocumentInfo.Builder(this.name)
                builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build()
                callback.onLayoutFinished(builder.build(), newAttributes == oldAttributes)
            }

            override fun onWrite(
                pageRanges: Array<out PageRange>,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback
            ) {
                try {
                    // Decodes the whole payload and writes all of it regardless of pageRanges,
                    // then reports ALL_PAGES. Invalid base64 throws, and the exception becomes
                    // onWriteFailed.
                    val decodedBytes = Base64.decode(this.base64Data, Base64.DEFAULT)

                    FileOutputStream(destination.fileDescriptor).use { output ->
                        output.write(decodedBytes)
                    }

                    // Cancellation is checked only after the bytes have been written.
                    if (cancellationSignal != null && cancellationSignal.isCanceled) {
                        callback.onWriteCancelled()
                    } else {
                        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    }
                } catch (e: Exception) {
                    callback.onWriteFailed(e.message)
                }
            }
        }
    }
}
