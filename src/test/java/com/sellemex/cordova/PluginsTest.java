/*
 * Drives three app plugins and the file provider through AppHost, then reads what Robolectric's
 * shadows captured: started intents, installed packages, window flags and file bytes. MapLaunch
 * must build a navigation intent from an address or a position. ExternalIntentPlugin must open
 * links, start installed apps and forward launch intents. Tests that need an intent nothing can
 * handle turn on checkActivities, so such starts fail.
 */
package com.sellemex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.WindowManager;

import com.sellemex.cordova.fileopener.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.AppHost;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** MapLaunch, ExternalIntentPlugin, ObscureBackground and the fileopener FileProvider, as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * Removes and returns the oldest recorded activity start, so each call consumes one intent,
     * and null means none are left.
     */
    private Intent nextStarted(AppHost host) {
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void launchMapNavigationOpensGoogleMapsAtTheAddress() throws Exception {
        AppHost host = AppHost.start();
        assertTrue(host.exec("MapLaunch", "launchMapNavigation", "[{\"dest\":{\"addr\":\"1 Main St, Springfield\"}}]").ok());
        Intent intent = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The address is percent-encoded into the query: each space becomes %20 and the comma %2C.
        assertEquals("google.navigation:q=1%20Main%20St%2C%20Springfield", intent.getDataString());
        assertEquals("com.google.android.apps.maps", intent.getPackage());
        // The NEW_TASK bit must be set, so the maps app starts in its own task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void launchMapNavigationTakesAPositionAndRejectsAnEmptyDestinationOrNoMapsApp() throws Exception {
        AppHost host = AppHost.start();
        host.exec("MapLaunch", "launchMapNavigation", "[{\"dest\":{\"pos\":[40.7,-74.0]}}]");
        // A position is written as latitude,longitude with a plain comma, unlike an encoded
        // address.
        assertEquals("google.navigation:q=40.7,-74.0", nextStarted(host).getDataString());

        AppHost.Call empty = host.exec("MapLaunch", "launchMapNavigation", "[{\"dest\":{}}]");
        assertEquals("invalid request", empty.message());
        assertFalse(empty.ok());
        // null shows that the invalid request started nothing.
        assertNull(nextStarted(host));

        // With checkActivities on, starting an intent that no registered activity handles fails,
        // which is how a missing maps app is produced.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        AppHost.Call noMaps = host.exec("MapLaunch", "launchMapNavigation", "[{\"dest\":{\"addr\":\"Springfield\"}}]");
        assertEquals("no maps app", noMaps.message());
        assertFalse(noMaps.ok());
    }

    /**
     * Registers the package with a main activity carrying a MAIN/LAUNCHER filter, so the package
     * manager can resolve a launcher for it.
     */
    private static ShadowPackageManager installApp(String packageName) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, launcher);
        return packages;
    }

    @Test
    public void launchAppOpensAUrlOrStartsTheNamedAppWithTheQueryAsExtrasOrFailsForAMissingApp() throws Exception {
        AppHost host = AppHost.start();
        // A lone URL with no options is opened with ACTION_VIEW and that URL as data.
        assertTrue(host.exec("ExternalIntentPlugin", "launchApp", "[\"https://example.com/a\"]").ok());
        Intent view = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        installApp("com.example.bank");
        // Each query parameter of the link becomes a string extra on the named package's launch
        // intent, here account=42 and mode=pay.
        assertTrue(host.exec("ExternalIntentPlugin", "launchApp", "[\"bank://open?account=42&mode=pay\", {\"packageName\":\"com.example.bank\"}]").ok());
        Intent launch = nextStarted(host);
        assertEquals("com.example.bank", launch.getComponent().getPackageName());
        assertEquals("42", launch.getStringExtra("account"));
        assertEquals("pay", launch.getStringExtra("mode"));

        AppHost.Call missing = host.exec("ExternalIntentPlugin", "launchApp", "[\"bank://open\", {\"packageName\":\"com.example.none\"}]");
        assertFalse(missing.ok());
        // The failure message is a JSON object; -100 is the code when the named package is not
        // installed, and nothing is started.
        assertEquals(-100, new JSONObject(missing.message()).getInt("code"));
        assertNull(nextStarted(host));
    }

    @Test
    public void launchAppUniversalOnlyFailsWhenNoAppTakesTheLink() throws Exception {
        AppHost host = AppHost.start();
        // No activity resolves the link here, so universalOnly must end in an error even though a
        // package name is given.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        AppHost.Call call = host.exec("ExternalIntentPlugin", "launchApp",
                "[\"https://example.com/pay\", {\"universalOnly\":true, \"packageName\":\"com.example.bank\"}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), call.last().getStatus());
        JSONObject error = new JSONObject(call.message());
        assertEquals(-200, error.getInt("code"));
        assertEquals("no universal apps", error.getString("message"));
    }

    @Test
    public void isAppInstalledAnswersTrueOrFalse() throws Exception {
        AppHost host = AppHost.start();
        installApp("com.example.bank");
        AppHost.Call installed = host.exec("ExternalIntentPlugin", "isAppInstalled", "[\"com.example.bank\"]");
        assertTrue(installed.ok());
        // The boolean comes back as its JSON text, because message renders non-string results as
        // JSON.
        assertEquals("true", installed.message());
        AppHost.Call missing = host.exec("ExternalIntentPlugin", "isAppInstalled", "[\"com.example.none\"]");
        assertTrue(missing.ok());
        assertEquals("false", missing.message());
    }

    @Test
    public void onExternalInvokeSendsTheLaunchIntentThenEachNewIntent() throws Exception {
        // The launch intent carries both data and an extra, so both fields of the reported object
        // can be checked.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("fenvito://pay?id=7")).putExtra("ref", "abc");
        AppHost host = AppHost.start(launch);
        AppHost.Call listener = host.exec("ExternalIntentPlugin", "onExternalInvoke", "[]");
        JSONObject first = new JSONObject(listener.message());
        assertEquals("fenvito://pay?id=7", first.getString("data"));
        assertEquals("abc", first.getJSONObject("extras").getString("ref"));
        // keepCallback leaves the JavaScript callback open so later intents reach the same
        // listener.
        assertTrue(listener.last().getKeepCallback());

        // A new intent delivered through the controller produces a second result on the same call,
        // with no further exec.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fenvito://second")));
        assertEquals(2, listener.results.size());
        assertEquals("fenvito://second", new JSONObject(listener.message()).getString("data"));
    }

    @Test
    public void obscureBackgroundMakesTheWindowSecureAtStart() {
        AppHost host = AppHost.start();
        int flags = host.activity.getWindow().getAttributes().flags;
        // The secure flag is already set right after start, before any plugin action runs.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void fileProviderServesAFileByContentUri() throws Exception {
        AppHost host = AppHost.start();
        File file = new File(host.activity.getCacheDir(), "statement.txt");
        Files.write(file.toPath(), "paid".getBytes(StandardCharsets.UTF_8));
        // The authority names the provider the app registers; reading the content URI back shows
        // the provider serves the file's bytes.
        Uri uri = FileProvider.getUriForFile(host.activity, "com.fenvito.fileopener.provider", file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = host.activity.getContentResolver().openInputStream(uri)) {
            assertEquals("paid", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
