/*
 * Carries a device token masked as a SecureString, plus a package name and a silent flag. The
 * three-argument constructor also marks the token as an error, with "ERR", a code and a message.
 */
package com.lorredex.push;

public class DeviceToken {
	private String error;
	private int code;
	private String message;
	private String packageName;

	private SecureString secureToken;
	private boolean silent;

	/**
	 * With this constructor, error and message stay null and code stays 0, so getError() returns
	 * null.
	 */
	public DeviceToken(SecureString token) {
		this.secureToken = token;
	}

	public DeviceToken(SecureString token, String msg, int code) {
		this.secureToken = token;
		this.error = "ERR";
		this.code = code;
		this.message = msg;
	}

	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final void setSilent(boolean silent) {
		this.silent = silent;
	}

	public final boolean isSilent() {
		return silent;
	}

	public final SecureString getSecureToken() {
		return secureToken;
	}

	public final String getError() {
		return error;
	}

	public final String getMessage() {
		return message;
	}

	public final int getCode() {
		return code;
	}

}
