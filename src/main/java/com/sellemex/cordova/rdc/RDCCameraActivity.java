/*
 * Shows the check camera full screen and turns a capture into an activity result for the caller.
 * onCreate reads the checkFace extra, and OnImageCaptured sends it back beside the image Uri under
 * RESULT_OK. A capture error or a back press finishes with RESULT_CANCELED; only the error
 * attaches RESULT_ERROR_CORE. Volume-down presses are rebroadcast locally instead of changing the
 * volume. Layout and view IDs are looked up by name at runtime.
 */
package com.sellemex.cordova.rdc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sellemex.cordova.rdc.fragments.CameraFragment;

public class RDCCameraActivity extends AppCompatActivity implements CameraFragment.OnImageCaptureListener {
	
	/**
	 * Request code RDCCore passes to startActivityForResult when launching this activity.
	 */
	public final static int REQUEST_PHOTO = 1;
	public final static String IMAGE_URI = "imageUri";
	public final static String IMAGE_DATA = "imageData";
	public static final String KEY_EVENT_ACTION = "key_event_action";
	public static final String KEY_EVENT_EXTRA = "key_event_extra";
	
	private String checkface;
	
	private FrameLayout container;
	
	private final long IMMERSIVE_FLAG_TIMEOUT    = 300L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		setContentView(getLayout("activity_rdc_default_main"));
		container = findViewById(getId("rdc_fragment_container"));
		// The launching intent must carry extras or this throws; a missing checkFace key just
		// leaves the field null.
		checkface = intent.getExtras().getString("checkFace");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    // The flags are reapplied whenever focus returns, so the bars hide again after a dialog or
	    // app switch.
	    if (hasFocus) { 
	    	container.setSystemUiVisibility(
	    			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	    			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	    			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	    			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
	    			| View.SYSTEM_UI_FLAG_FULLSCREEN
	        		| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Intent intent = new Intent(KEY_EVENT_ACTION);
			intent.putExtra(KEY_EVENT_EXTRA, keyCode);
			// Returning true consumes the key, so the volume does not change; local broadcast
			// receivers get the key code instead.
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// No result intent is attached here, so the caller's cancel path finds no result code
		// extra.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void OnImageCaptured(Uri uri) {
		Intent intent = RemoteDepositResultCode.RESULT_SUCCESS.getIntent();
		intent.putExtra(IMAGE_URI, uri);
		intent.putExtra("checkFace", checkface);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void OnCaptureError(Throwable error) {
		error.printStackTrace();

		setResult(RESULT_CANCELED, RemoteDepositResultCode.RESULT_ERROR_CORE.getIntent());
		finish();
	}

    /**
     * getIdentifier returns 0 when no resource has that name.
     */
    int getId(String id) {
        return getResources().getIdentifier(id, "id", getPackageName());
    }
    int getLayout(String id) {
        return getResources().getIdentifier(id, "layout", getPackageName());
    }
}
