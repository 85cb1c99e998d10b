/*
 * Numeric codes sent to JavaScript as the "code" field. Only RESULT_SUCCESS sets a message, so
 * getMessage returns null for every other constant.
 */
package com.sellemex.cordova.rdc;

import android.content.Intent;

public enum RemoteDepositResultCode {
	RESULT_SUCCESS(0, "Success"),
	
	RESULT_ERROR_REQUEST(1),
	RESULT_ERROR_CORE(100),
	RESULT_ERROR_CORE_NOT_SET(101),
	RESULT_ERROR_CORE_ALREADY_SET(102),
	RESULT_ERROR_CHECK(103),
	
	RESULT_ERROR_PERMISSIONS(600);
	
	private int value = 0;
	private String message;
	
	RemoteDepositResultCode(int value) {
		this.value = value;
	}
	
	RemoteDepositResultCode(int value, String message) {
		this.value = value;
		this.message = message;
	}
	
	/**
	 * Stores this constant as a Serializable extra, which RDCCore reads back when the result is
	 * RESULT_CANCELED.
	 */
	public Intent getIntent() {
		return new Intent().putExtra(RemoteDepositPlugin.REMOTE_DEPOSIT_CORE_RESULT, this);
	}
	
	public int getValue() {
		return this.value;
	}
	
	public String getMessage() {
		return this.message;
	}
}
