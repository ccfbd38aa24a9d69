/*
 * Carries an API failure as an unchecked Error with a numeric code and optional recovery options
 * split from a pipe-separated string. It is built either from a JSON error response or from an
 * explicit code and message, and callers test the options with hasRecoveryOption.
 */
package com.rallanor.android.net;

import java.io.Serializable;

import org.json.JSONObject;

public class APIError extends Error implements Serializable {
	
	private static final long serialVersionUID = -2583400737335059733L;
	
	private final int code;
	private final String[] recoveryOptions;
	
	/**
	 * The message is the response's "error" field, or "APIError" when it is absent, and with a
	 * message present the code is 500. An "errorRecoveryOptions" value such as "retry|login"
	 * splits into {"retry", "login"}, while a missing or empty value leaves the options null.
	 */
	public APIError(JSONObject jsonResult) {
		super(jsonResult.optString("error", "APIError"));
		
		if (getMessage() != null) {
			this.code = 500;
			String ero = jsonResult.optString("errorRecoveryOptions");
			if ((ero != null) && (0 < ero.length())) {
				this.recoveryOptions = ero.split("\\|");
			} else {
				this.recoveryOptions = null;
			}
		} else {
			this.code = 0;
			this.recoveryOptions = null;
		}
	    
	}

	public String[] getRecoveryOptions() {
		return recoveryOptions;
	}
	
	/**
	 * Matches ignoring case and answers FALSE when no options were given.
	 */
	public Boolean hasRecoveryOption(String checkOption) {
		Boolean result = Boolean.FALSE;
		if ((this.recoveryOptions != null) && (this.recoveryOptions.length != 0)) {
			for (String eo : this.recoveryOptions) {
				if ((eo != null) && (eo.equalsIgnoreCase(checkOption))) {
					result = Boolean.TRUE;
					break;
				}
			}
		}
		return result;
	}

	public APIError(int code, String message, String errorOptions) {
		super(message);
		this.code = code;
		if ((errorOptions != null) && (0 < errorOptions.length())) {
			this.recoveryOptions = errorOptions.split("\\|");
		} else {
			this.recoveryOptions = null;
		}
	}

	public APIError(int code, String message) {
		this(code, message, null);
	}

	public int getCode() {
		return code;
	}
}
