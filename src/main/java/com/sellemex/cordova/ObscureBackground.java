package com.sellemex.cordova;

import android.content.pm.ApplicationInfo;
import android.view.WindowManager;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Marks the window as secure in non-debuggable builds, hiding its content
 * from screenshots and the recent-apps preview.
 */
public class ObscureBackground extends CordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Only non-debuggable builds get FLAG_SECURE, so debug builds can still be screenshotted
        // and show their content in recent apps.
        if((cordova.getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
        {
            cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
