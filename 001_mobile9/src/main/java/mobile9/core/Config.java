package mobile9.core;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Config {
	/**
	 * Empty unless debugEnabled is true, which it never is while all five flags stay false.
	 */
	public static final String facebookAppIdPrimary = App.debugEnabled ? "FACEBOOK_PLACEMENT_ID_PRIMARY" : "";

	public static final String facebookAppIdSecondary = App.debugEnabled ? "FACEBOOK_PLACEMENT_ID_SECONDARY" : "";

	public static void initPreferences(Context context) {
		// Loading the default preferences early means later reads find them already in place.
		PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getLanguageCode() {
		String lang = "";
		// Only the first part of a tag such as "en_US" or "zh-TW" is used. Unlisted languages give
		// "".
		switch (Locale.getDefault().getLanguage().split("[-_]+")[0]) {
			case "en":
				lang = "en";
				break;
			case "es":
				lang = "es";
				break;
			case "fr":
				lang = "fr";
				break;
			case "ko":
				lang = "ko";
				break;
			case "ru":
				lang = "ru";
				break;
			case "vi":
				lang = "vi";
				break;
			case "th":
				lang = "th";
				break;
			case "id":
			// Older Java locales report Indonesian as "in", so both codes map to "id".
			case "in":
				lang = "id";
				break;
			case "jp":
			// Both "ja" and "jp" map to "jp", and both "zh" and "cn" map to "cn": the output codes
			// are not ISO 639.
			case "ja":
				lang = "jp";
				break;
			case "cn":
			case "zh":
				lang = "cn";
				break;
		}
		return lang;
	}

	/**
	 * The base URL (e.g. http://127.0.0.1:8080) of a server that stands in for every host the
	 * code names, taken from the system property "custom.host"; null when it is not set.
	 */
	public static String getCustomHost() {
		return System.getProperty("custom.host");
	}

	/**
	 * With a custom host set, scheme://host/path becomes <custom host>/host/path; otherwise the
	 * URL is returned as it is.
	 */
	public static String getCustomUrl(String url) {
		String host = getCustomHost();
		if (host == null || url == null || url.startsWith(host) || !url.matches("(?i)https?://.*")) {
			return url;
		}
		return host + "/" + url.substring(url.indexOf("://") + 3);
	}

	/** Gives back the scheme://host/path that getCustomUrl mapped onto the custom host. */
	public static String getOriginalUrl(String url) {
		String host = getCustomHost();
		if (host == null || url == null || !url.startsWith(host + "/")) {
			return url;
		}
		return "https://" + url.substring(host.length() + 1);
	}

	public static String getCustomPath() {
		return "";
	}

	public static String getReferrer() {
		return null;
	}

	public static String getCampaign() {
		return null;
	}

	public static String getInstallSource() {
		return null;
	}

	public static String getStoreUrl() {
		return null;
	}

	public static String getEncodedKey() {
		return "7lvE3eOix4-tW8bc4GfQ3NWiz9KsZ9DS167WzpVlhdTlqNjdlXOF3NmfyN_qms_ZlWWF2tydhaeVb5Slqm-Vj59b09rcnYWnlWqao6tqheo";
	}

	public static String getKeySuffix() {
		return "";
	}

	public static boolean isStoreEnabled() {
		return true;
	}

	public static boolean isBetaEnabled() {
		return false;
	}

	public static boolean isTestMode() {
		return false;
	}

	public static boolean isSandboxMode() {
		return false;
	}

	public static boolean isLoggingEnabled() {
		return false;
	}

	public static boolean isVerboseLogging() {
		return false;
	}
}
