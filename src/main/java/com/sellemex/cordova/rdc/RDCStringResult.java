package com.sellemex.cordova.rdc;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RDCStringResult implements RDCProcessResult {

	/**
	 * The result Base64 encoded string
	 */
	public String image = null;

	/**
	 * Constructs a {@link RDCStringResult} with a given Base64 encoded string
	 * 
	 * @param image
	 *            a result stored as a Base64 encoded string
	 */
	public RDCStringResult(String image) {
		this.image = image;
	}

	/**
	 * Constructs a {@link RDCStringResult} from a given file to be encoded in
	 * Base64
	 * 
	 * @param imageFile
	 *            the file to be encoded into Base64
	 */
	public RDCStringResult(File imageFile) {
		// If reading fails, the exception is only logged and image stays null, which sendResult
		// turns into an error.
		try (FileInputStream imageStream = new FileInputStream(imageFile)) {
			ByteArrayOutputStream bufferOutputStream = new ByteArrayOutputStream();
			RemoteDepositPlugin.Utilities.copy(imageStream, bufferOutputStream);
			image = Base64.encodeToString(bufferOutputStream.toByteArray(), Base64.DEFAULT);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendResult(RemoteDepositPlugin plugin) {
		// A null image is reported as RESULT_ERROR_CORE rather than sent as a success.
		if (image == null) {
			plugin.sendError(RemoteDepositResultCode.RESULT_ERROR_CORE, "invalid result, image was null");
		} else {
			plugin.sendImage(image);
		}
	}
}
