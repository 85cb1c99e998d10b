/*
 * Checks, through AppHost, that starting the launcher activity registers each plugin the app needs
 * under its service name. It also checks that the main WebView was asked to load the local index
 * page.
 */
package com.fenvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sellemex.cordova.MEAUtils;
import com.sellemex.cordova.ObscureBackground;
import com.sellemex.cordova.externalintent.ExternalIntentPlugin;
import com.sellemex.cordova.maplaunch.MapLaunch;
import com.sellemex.cordova.rdc.RDCCore;

import org.apache.cordova.AppHost;
import org.apache.cordova.PluginManager;
import org.apache.cordova.inappbrowser.InAppBrowser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersEveryPluginAndLoadsTheLaunchUrl() {
        AppHost host = AppHost.start();
        PluginManager plugins = host.plugins();
        // A null result from getPlugin fails here too, since instanceof is false for null.
        assertTrue(plugins.getPlugin("MEAUtils") instanceof MEAUtils);
        assertTrue(plugins.getPlugin("ObscureBackground") instanceof ObscureBackground);
        assertTrue(plugins.getPlugin("MapLaunch") instanceof MapLaunch);
        assertTrue(plugins.getPlugin("ExternalIntentPlugin") instanceof ExternalIntentPlugin);
        assertTrue(plugins.getPlugin("RDCCore") instanceof RDCCore);
        assertTrue(plugins.getPlugin("InAppBrowser") instanceof InAppBrowser);
        // The shadow records the URL passed to loadUrl, so this checks what onCreate requested
        // rather than a rendered page.
        assertEquals("https://localhost/index.html", shadowOf(host.webView()).getLastLoadedUrl());
    }
}
