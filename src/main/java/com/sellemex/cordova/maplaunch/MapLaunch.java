/*
 * Handles the launchMapNavigation action by building a google.navigation URI from the first
 * argument's dest object and opening it in Google Maps. A non-empty addr wins over pos. The
 * callback gets success once the activity starts, or an error when dest has neither field or no
 * matching app exists. Any other action returns false, which tells Cordova the action was not
 * handled.
 */
package com.sellemex.cordova.maplaunch;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapLaunch extends CordovaPlugin {

	private static final String TAG = "MapLaunch";

	private static final String GOOGLE_MAPS = "com.google.android.apps.maps";

	
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.v(TAG, "Initializing plugin");
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

		if(action.equals("launchMapNavigation")) {
			JSONObject options = data.getJSONObject(0);
			JSONObject dest = options.getJSONObject("dest");
			String query = "";
			
			if(dest != null){
				String addr = dest.optString("addr");
				JSONArray pos = dest.optJSONArray("pos");
				
				if(!TextUtils.isEmpty(addr)){
					// The address is URI-encoded, so "12 Main St" becomes "q=12%20Main%20St".
					query = String.format("q=%s", Uri.encode(addr));
				} else if (pos != null) {
					// The first two array elements are read as latitude then longitude, e.g.
					// [40.7, -74.0] gives "q=40.7,-74.0".
					query = String.format("q=%s,%s", pos.get(0), pos.get(1));
				} else {
					callbackContext.error("invalid request");
					return true;
				}
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:" + query));
			// Pinning the package means a device without Google Maps raises
			// ActivityNotFoundException instead of showing a chooser.
			intent.setPackage(GOOGLE_MAPS);
			// NEW_TASK lets startActivity succeed even when the context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				cordova.getContext().startActivity(intent);
				callbackContext.success();
			} catch (ActivityNotFoundException e) {
				callbackContext.error("no maps app");
			}
		}
		else {
			return false;
		}

		return true;
	}
}
