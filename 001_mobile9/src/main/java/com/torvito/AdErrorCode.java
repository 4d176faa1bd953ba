package com.torvito;

/**
 * Why an ad failed to load: the status and message of the ad response.
 */
public class AdErrorCode {
	/**
	 * Both fields are final, so an instance never changes after it is built.
	 */
	public final int code;
	public final String message;

	public AdErrorCode(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
