package com.sellemex.cordova.rdc;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed arguments of a takePicture call.
 */
public class RemoteDepositOptions {
	// what we expect in the arguments.
	public static final String CHECK_FACE = "checkFace";

	public static final String CORE_OPTIONS = "core";

	// what is defined within arguments checkface
	public static final String CHECK_FACE_FRONT = "front";
	public static final String CHECK_FACE_BACK = "back";
	public static final String CHECK_FACE_INVALID = "invalid";

	/*
	 * determines if the image is a front or back check image.
	 */
	public String checkFace = CHECK_FACE_INVALID;

	/**
	 * {@link JSONObject} representation of the core specific options.
	 */
	private JSONObject coreOptions = null;
	
	/**
	 * Gets a {@link JSONObject} representation of the core specific options.
	 * 
	 * @return the {@link JSONObject} representation of the core specific
	 *         options.
	 */
	public JSONObject getCoreOptions() {
		return coreOptions;
	}

	/**
	 * if the arguments contain the front or back image information and core specific options.
	 *  
	 * @param args argumens received to the exec method.
	 * 
	 * 	data.checkFace:"front" // front or back
	 *  data.core - optional - json required by the core.
	 *  
	 */
	void parseArgs(JSONArray args) throws RemoteDepositException {
		try {
			JSONObject options = args.getJSONObject(0);
			
			Iterator<String> iterator = options.keys();
			
			// Unknown keys are ignored. A checkFace other than front or back leaves the invalid
			// default.
			while (iterator.hasNext()) {
				String key = iterator.next();
				
				if (CHECK_FACE.equals(key)) {
					
					// check which check face
					String checkFaceStr = options.getString(CHECK_FACE);
					
					if (CHECK_FACE_FRONT.equals(checkFaceStr)) {
						this.checkFace = CHECK_FACE_FRONT;
					}
					
					if (CHECK_FACE_BACK.equals(checkFaceStr)) {
						this.checkFace = CHECK_FACE_BACK;
					}
				} else if (CORE_OPTIONS.equals(key)) {
					// The core value must be a JSON object, or parsing fails.
					this.coreOptions = options.getJSONObject(key);
				}
			}
			
		} catch (Exception e) {
			// Any parse error, including a missing first argument, becomes RESULT_ERROR_REQUEST
			// with the JSON error text.
			throw new RemoteDepositException(RemoteDepositResultCode.RESULT_ERROR_REQUEST, e.getMessage());
		}
	}
}
