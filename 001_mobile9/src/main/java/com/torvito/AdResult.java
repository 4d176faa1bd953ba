package com.torvito;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad document returned by the ad server. {@link AdRequest} fills {@link #location},
 * {@link #status}, {@link #message} and the body in {@link #content}; {@link #init()} parses the
 * body, a JSON object:
 * <pre>
 * {"ads_type": 1, "ads": "&lt;html&gt;", "tracker_link": "http://...", "app_icon_url": "http://..."}
 * </pre>
 * ads_type is the kind of ad (1 interstitial, 2 pop-up, 6 banner), ads the HTML shown in the web
 * view, tracker_link the page opened on a click, app_icon_url (optional) the icon of the pop-up.
 */
class AdResult {
	public String location;
	/** HTTP status, -1 while no response was read. */
	public int status = -1;
	public String message;
	/**
	 * Stays empty until filled. init() on an empty body throws JSONException.
	 */
	public String content = "";

	private int mAdsType = -1;
	private String mAds = "";
	private String mTrackerLink;
	private String mAppIconUrl;

	final void init() throws JSONException {
		JSONObject json = new JSONObject(content);
		// ads_type, ads and tracker_link are required, and a missing one throws JSONException. A
		// missing app_icon_url gives null.
		mAdsType = json.getInt("ads_type");
		mAds = json.getString("ads");
		mTrackerLink = json.getString("tracker_link");
		mAppIconUrl = json.optString("app_icon_url", null);
	}

	public int getAdsType() {
		return mAdsType;
	}

	public String getAds() {
		return mAds;
	}

	public String getTrackerLink() {
		return mTrackerLink;
	}

	public String getAppIconURL() {
		return mAppIconUrl;
	}

	public void setAppIconUrl(String url) {
		mAppIconUrl = url;
	}

	/**
	 * Replaces an image link in the HTML, e.g. with the file:// link of its cached copy.
	 */
	public void replace(String original, String cached) {
		// Replaces every occurrence of original, not just the first.
		mAds = mAds.replace(original, cached);
	}

	/**
	 * The app icon read from its cached file, or null without an icon or a cached copy.
	 */
	public Bitmap getAppIcon() {
		if (mAppIconUrl == null) {
			return null;
		}
		return BitmapFactory.decodeFile(Uri.parse(mAppIconUrl).getPath());
	}
}
