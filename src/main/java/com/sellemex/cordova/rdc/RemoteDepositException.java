/*
 * Checked exception that carries the RemoteDepositResultCode to report. The plugin's execute
 * method catches it and sends that code with the message as an error.
 */
package com.sellemex.cordova.rdc;

class RemoteDepositException extends Exception {
	
	private RemoteDepositResultCode code;

	public RemoteDepositException(RemoteDepositResultCode code) {
		this.code = code;
	}

	public RemoteDepositException(RemoteDepositResultCode code, String message) {
		super(message);
		this.code = code;
	}

	public RemoteDepositResultCode getReturnCode() {
		return code;
	}
}
