package com.sellemex.cordova.rdc;

/**
 * Failure outcome of image processing; sendResult forwards its code and message to the plugin's
 * error callback.
 */
public class RDCErrorResult implements RDCProcessResult {
	
	/**
	 * The error code associated with the result
	 */
	RemoteDepositResultCode code;
	
	/**
	 * The error message associated with the result
	 */
	String message;
	
	/**
	 * Constructs a {@link RDCErrorResult} with a result code and a message
	 * 
	 * @param resultCode
	 *            the result code to be associated with the result
	 * @param message
	 *            the message to be associated with the result
	 */
	public RDCErrorResult(RemoteDepositResultCode resultCode, String message) {
		code = resultCode;
		this.message = message;
	}

	@Override
	public void sendResult(RemoteDepositPlugin plugin) {
		plugin.sendError(code, message);
	}
}
