package com.sellemex.cordova.rdc;

import com.google.gson.Gson;

import java.io.File;

import org.json.JSONObject;

/**
 * An image result plus a JSON data object, sent together through sendImageExtra.
 */
public class RDCDataResult extends RDCStringResult {
	
	public JSONObject data;

	/**
	 * Constructs a {@link RDCDataResult} that reads an image from a given file
	 * and data from a given Object
	 * 
	 * @param imageFile
	 *            the file containing the image to be read
	 * @param objectToSerialize
	 *            the object describing the data to be written
	 */
	public RDCDataResult(File imageFile, Object objectToSerialize) {
		super(imageFile);
		// Gson output is reparsed into a JSONObject. If that fails the error is only logged, and
		// data stays null.
		try {
			data = new JSONObject(new Gson().toJson(objectToSerialize));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructs a {@link RDCDataResult} with the given (Base64 encoded) string
	 * and given Object for data
	 * 
	 * @param image
	 *            the Base64 encoded image
	 * @param objectToSerialize
	 *            the object describing the data to be written
	 */
	public RDCDataResult(String image, Object objectToSerialize) {
		super(image);
		try {
			data = new JSONObject(new Gson().toJson(objectToSerialize));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendResult(RemoteDepositPlugin plugin) {
		// A null image takes the parent's error path.
		if (image == null) {
			super.sendResult(plugin);
		} else {
			plugin.sendImageExtra(image, data);
		}
	}
}
