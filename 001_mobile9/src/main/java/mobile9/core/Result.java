/*
 * Carries the outcome of a call: a null error means success, data holds the payload and extras is
 * never null. getMessage returns either an explicit message or a localized text for the error
 * kind.
 */
package mobile9.core;

import android.os.Bundle;

import com.mobile9.market.ggs.R;

import mobile9.common.ScreenSize;

public class Result {
	public Error error;
	public String message;
	public Object data;
	public Bundle extras;

	public Result(Error error, Object data, Bundle extras) {
		this.error = error;
		this.data = data;
		this.extras = extras == null ? new Bundle() : extras;
	}

	/**
	 * Routes data by type: a Bundle becomes extras, a String with an error becomes message, and
	 * anything else becomes data. Example: (NETWORK, x) sets message to x, while (null, x) sets
	 * data to x.
	 */
	public Result(Error error, Object data) {
		this(error, null, null);
		if (data instanceof Bundle) {
			this.extras = (Bundle) data;
		} else if (error != null && data instanceof String) {
			message = (String) data;
		} else {
			this.data = data;
		}
	}

	public boolean isSuccess() {
		return error == null;
	}

	public String getMessage() {
		return message != null ? message : getErrorMessage(error);
	}

	public static String getErrorMessage(Error error) {
		String message;

		switch (error) {
			case DATA:
				message = ScreenSize.getString(R.string.data_problem);
				break;

			case NETWORK:
				message = ScreenSize.getString(R.string.connection_problem);
				break;

			case OFFLINE:
				message = ScreenSize.getString(R.string.no_internet_connection);
				break;

			// CUSTOM has no built-in text, so without a message getMessage yields an empty string.
			default:
				message = "";
		}

		return message;
	}
}
