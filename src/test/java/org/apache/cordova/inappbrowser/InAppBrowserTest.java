/*
 * Opens the in-app browser before each test and reaches the PayrailzBridge JavaScript interfaces
 * through its WebView's shadow, calling their Java methods directly. Replies go back to the page
 * as evaluated JavaScript, so tests read the last evaluated script after idling the looper.
 * Contacts come from a content-provider stub filled row by row, and permission and activity
 * results are played through MainActivity. Printing goes to shadows that record the job name and
 * the output file.
 */
package org.apache.cordova.inappbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.fenvito.stubs.ContactsProviderStub;
import com.fenvito.stubs.PrintSpoolerStub;
import com.fenvito.stubs.WebViewPrintStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.AppHost;
import org.apache.cordova.inappbrowser.vendor.PayrailzBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The in-app browser's `open`, and the PayrailzBridge interfaces on its WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PrintSpoolerStub.class, WebViewPrintStub.class })
public class InAppBrowserTest {
    private AppHost host;
    private WebView browser;

    @Before
    public void open() throws Exception {
        host = AppHost.start();
        assertTrue(host.exec("InAppBrowser", "open", "[\"https://example.com/pay\"]").ok());
        // exec has already idled the looper, so open's UI-thread task has assigned the WebView
        // read here.
        browser = ((InAppBrowser) host.plugins().getPlugin("InAppBrowser")).getWebView();
    }

    @SuppressWarnings("unchecked")
    private <T> T bridge(String name) {
        // The shadow returns the object added under that interface name; the unchecked cast lets
        // each caller choose the bridge type.
        return (T) shadowOf(browser).getJavascriptInterface(name);
    }

    private String lastJs() {
        // Idling first runs any script evaluation posted to the main thread.
        AppHost.idle();
        return shadowOf(browser).getLastEvaluatedJavascript();
    }

    /** Two contacts in the contacts stand-in: the first with a home, then a mobile number. */
    private void addContacts() {
        // The stub is registered under the real contacts authority so the bridge's queries reach
        // it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        addRow(1, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ada", StructuredName.FAMILY_NAME, "Byron");
        addRow(1, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Analytical");
        addRow(1, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0100", Phone.TYPE, String.valueOf(Phone.TYPE_HOME));
        addRow(1, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0199", Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
        addRow(1, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ada@example.com");
        addRow(2, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Alan", StructuredName.FAMILY_NAME, "Turing");
        addRow(2, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0142", Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
    }

    private void addRow(long contactId, String mimeType, String... columnsAndValues) {
        ContentValues row = new ContentValues();
        // Rows that share a contact id make up one contact, each row typed by its MIME type.
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        // Arguments alternate column name and value, so their count must be even.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        host.activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    @Test
    public void openShowsTheUrlInADialogWebViewWithTheBridge() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("https://example.com/pay", shadowOf(browser).getLastLoadedUrl());
        assertTrue(browser.getSettings().getJavaScriptEnabled());
        assertTrue(bridge("PayrailzGetContacts") instanceof PayrailzBridge.GetContacts);
        assertTrue(bridge("PayrailzPickContact") instanceof PayrailzBridge.PickContact);
        assertTrue(bridge("PayrailzPrintHtml") instanceof PayrailzBridge.PrintHtml);
    }

    @Test
    public void getContactsReturnsEachContactWithItsMobileNumber() throws Exception {
        addContacts();
        JSONArray contacts = new JSONArray(this.<PayrailzBridge.GetContacts>bridge("PayrailzGetContacts").getContacts());
        assertEquals(2, contacts.length());
        JSONObject ada = contacts.getJSONObject(0);
        assertEquals("1", ada.getString("id"));
        assertEquals("Ada", ada.getString("firstName"));
        assertEquals("Byron", ada.getString("lastName"));
        assertEquals("Analytical", ada.getString("company"));
        // The contact has a home number inserted first and a mobile number second; the mobile one
        // is returned.
        assertEquals("555-0199", ada.getString("mobilePhone"));
        assertEquals("ada@example.com", ada.getString("email"));
        assertEquals("555-0142", contacts.getJSONObject(1).getString("mobilePhone"));
    }

    private void answerContactsRequest(int grantResult) {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS }, request.requestedPermissions);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { grantResult });
    }

    @Test
    public void contactsAuthorizationFollowsThePermissionAndSettingsOpenTheAppDetails() {
        PayrailzBridge.GetContacts contacts = bridge("PayrailzGetContacts");
        contacts.getContactsAuthorizationStatus("status");
        // Before any request the status is unknown, and the callback named in the call receives
        // the status string as a JSON argument.
        assertEquals("status(\"unknown\")", lastJs());

        contacts.authorizeGetContacts("asked");
        // The answer goes through MainActivity, so Cordova routes it to InAppBrowser and on to the
        // handler the bridge gave it.
        answerContactsRequest(PackageManager.PERMISSION_DENIED);
        // authorizeGetContacts calls back with no argument, so the outcome shows only in the next
        // status query.
        assertEquals("asked()", lastJs());
        contacts.getContactsAuthorizationStatus("status");
        assertEquals("status(\"denied\")", lastJs());

        contacts.authorizeGetContacts("asked");
        // Status is read from the app's permission state, so the grant is set there as well as in
        // the callback.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        answerContactsRequest(PackageManager.PERMISSION_GRANTED);
        contacts.getContactsAuthorizationStatus("status");
        assertEquals("status(\"authorized\")", lastJs());

        contacts.goToSettings("settings");
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's own details page, named by a package URI.
        assertEquals("package:com.fenvito", settings.getDataString());
        assertEquals("settings()", lastJs());
    }

    @Test
    public void pickContactReturnsThePickedContactOrUndefined() throws Exception {
        PayrailzBridge.PickContact picker = bridge("PayrailzPickContact");
        // isEnabled answers a string, false while no activity resolves the picker intent.
        assertEquals("false", picker.isEnabled());
        ResolveInfo contactsApp = new ResolveInfo();
        contactsApp.activityInfo = new ActivityInfo();
        contactsApp.activityInfo.packageName = "com.android.contacts";
        contactsApp.activityInfo.name = "com.android.contacts.Picker";
        // Registering a resolver for the bridge's own picker intent is enough to turn isEnabled
        // true.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(picker.getIntent(), contactsApp);
        assertEquals("true", picker.isEnabled());

        addContacts();
        picker.pickContact("picked");
        ShadowActivity.IntentForResult pick = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri alan = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2");
        // The returned URI names contact 2, so the bridge reads that contact's rows from the stub.
        shadowOf(host.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(alan));
        String js = lastJs();
        // Strips the callback name and parentheses to parse the contact JSON passed to it.
        JSONObject contact = new JSONObject(js.substring("picked(".length(), js.length() - 1));
        assertEquals("Alan", contact.getString("firstName"));
        assertEquals("555-0142", contact.getString("mobilePhone"));

        picker.pickContact("picked");
        pick = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick calls back with undefined.
        assertEquals("picked(undefined)", lastJs());
    }

    @Test
    public void printSendsAPdfOrALoadedPageToTheSpooler() throws Exception {
        PayrailzBridge.PrintHtml print = bridge("PayrailzPrintHtml");
        // Availability is checked with the print shadows from the test configuration in place.
        assertTrue(print.isPrintAvailable());

        byte[] pdf = "%PDF-1.4 statement".getBytes(StandardCharsets.US_ASCII);
        // A base64 PDF data URL is decoded and its bytes reach the spooler unchanged, under the
        // given job name.
        print.printUrl("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP), "Statement", "printed");
        assertEquals("Statement", PrintSpoolerStub.jobName);
        assertArrayEquals(pdf, Files.readAllBytes(PrintSpoolerStub.output.toPath()));
        assertEquals("printed(true)", lastJs());

        print.printHtml("<p>Paid</p>", null, "printedHtml");
        // HTML is printed only once its page finishes loading, so the test plays that event before
        // checking the spooler.
        finishLoading(print.getWebView());
        // A null job name falls back to the default document name.
        assertEquals("Examplepay Document", PrintSpoolerStub.jobName);
        assertEquals("<p>Paid</p>", new String(Files.readAllBytes(PrintSpoolerStub.output.toPath()), StandardCharsets.UTF_8));
        assertEquals("printedHtml(true)", lastJs());
    }

    /** Plays the renderer's page-finished for a printing WebView. */
    private static void finishLoading(WebView page) {
        // The shadow keeps the WebViewClient the bridge set, so calling its onPageFinished
        // continues the print as a finished load would.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
    }

    @Test
    public void printUrlLoadsOtherDataUrlsAndPlainUrlsBeforePrinting() {
        PayrailzBridge.PrintHtml print = bridge("PayrailzPrintHtml");
        // A data URL that is not a PDF is loaded with loadData, split into its base64 payload,
        // MIME type and encoding.
        print.printUrl("data:text/html;base64,PHA+UmVjZWlwdDwvcD4=", "Receipt", "printedData");
        WebView page = print.getWebView();
        assertEquals("PHA+UmVjZWlwdDwvcD4=", shadowOf(page).getLastLoadData().data);
        assertEquals("text/html", shadowOf(page).getLastLoadData().mimeType);
        assertEquals("base64", shadowOf(page).getLastLoadData().encoding);
        finishLoading(page);
        assertEquals("Receipt", PrintSpoolerStub.jobName);
        assertEquals("printedData(true)", lastJs());

        // A plain URL is loaded with loadUrl and printed after it finishes, again under the
        // default name.
        print.printUrl("https://example.com/receipt", null, "printedUrl");
        page = print.getWebView();
        assertEquals("https://example.com/receipt", shadowOf(page).getLastLoadedUrl());
        finishLoading(page);
        assertEquals("Examplepay Document", PrintSpoolerStub.jobName);
        assertEquals("printedUrl(true)", lastJs());
    }
}
