package com.sellemex.cordova.rdc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Core that captures through RDCCameraActivity and returns a scaled Base64 JPEG through the shared
 * callback.
 */
public class RDCCore extends RemoteDepositPlugin {
	
	private static final String TAG = "RDCCore";
	private static final int TARGET_WIDTH = 1920;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.v(TAG, "Initializing plugin");
	}

	@Override
	public void executeTakePicture(final RemoteDepositOptions options){
		// set up activity intent to camera activity.
        Intent camera = new Intent(cordova.getContext(), RDCCameraActivity.class);
        if(RemoteDepositOptions.CHECK_FACE_FRONT.equals(options.checkFace)) camera.putExtra("checkFace", "front");
        if(RemoteDepositOptions.CHECK_FACE_BACK.equals(options.checkFace)) camera.putExtra("checkFace", "back");
		
        // launch the camera activity.
        cordova.startActivityForResult(this, camera, RDCCameraActivity.REQUEST_PHOTO);
	    
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result code other than OK or CANCELED is ignored, and the JS callback never fires.
		switch(resultCode) {
			case Activity.RESULT_OK:
				// Raw image bytes take precedence over a file Uri when both extras are present.
				if(intent.hasExtra(RDCCameraActivity.IMAGE_DATA)) {
					byte[] imageData = intent.getByteArrayExtra(RDCCameraActivity.IMAGE_DATA);
					String base64image = Base64.encodeToString(imageData, Base64.DEFAULT);
					mCallback.success(base64image);
				}
				else if(intent.hasExtra(RDCCameraActivity.IMAGE_URI)) {
					Uri uri = intent.getParcelableExtra(RDCCameraActivity.IMAGE_URI);
					String check = intent.getStringExtra("checkFace");
					// Anything other than "front" is treated as the back image.
					boolean isFrontImage = (check.equals("front"));
					try {
						RDCProcessResult result = processImage(new File(uri.getPath()), isFrontImage);
						result.sendResult(this);
					} catch (Exception e) {
						e.printStackTrace();
						sendError(RemoteDepositResultCode.RESULT_ERROR_CORE, e.getMessage());
					}
				}
				break;
			case Activity.RESULT_CANCELED:
				try {
					// Cancels from RDCCameraActivity carry the code added by
					// RemoteDepositResultCode.getIntent().
					RemoteDepositResultCode failureCode = (RemoteDepositResultCode) intent.getSerializableExtra(REMOTE_DEPOSIT_CORE_RESULT);
					sendError(failureCode);
				} catch (Exception e) {
					// missing or invalid result code; nothing is reported.
				}
				break;
		}
	}
	
	/**
	 * Scales the image down to at most {@code TARGET_WIDTH} pixels wide and
	 * encodes it as a Base64 JPEG string.
	 * 
	 * @param imageFile
	 *            the file containing the desired image
	 * @param isFrontImage
	 *            boolean representing if the image is the front image
	 * @return {@link com.sellemex.cordova.rdc.RDCStringResult
	 *         RDCStringResult} containing the resulting processed image, or an
	 *         {@link com.sellemex.cordova.rdc.RDCErrorResult RDCErrorResult}
	 *         if the image could not be processed
	 */
	protected RDCProcessResult processImage(File imageFile, boolean isFrontImage) {
		
		try (FileInputStream imageFileInput = new FileInputStream(imageFile)) {
			
			ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
			
			Bitmap original = BitmapFactory.decodeStream(imageFileInput);
			
			Bitmap resized = original;
			
			// Only wider images are scaled, and the aspect ratio is kept; for example 3840x2160
			// gives scale 0.5 and becomes 1920x1080.
			if (original.getWidth() > TARGET_WIDTH) {
				float scale = (float) TARGET_WIDTH / original.getWidth();
	
				int newWidth = (int) (scale * original.getWidth());
				int newHeight = (int) (scale * original.getHeight());
	
				resized = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
			}
			
			// JPEG quality 30 gives up detail in exchange for a small Base64 payload.
			resized.compress(Bitmap.CompressFormat.JPEG, 30, imageBytes);
			// The original is recycled separately only when scaling made a new bitmap, so the same
			// bitmap is never recycled twice.
			resized.recycle();
			
			if (resized != original) {
				original.recycle();
			}
			return new RDCStringResult(Base64.encodeToString(imageBytes.toByteArray(), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			return new RDCErrorResult(RemoteDepositResultCode.RESULT_ERROR_CORE, "unable to process image");
		}
	}
}
