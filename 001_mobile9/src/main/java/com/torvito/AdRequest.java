/*
 * Fetches an ad response over HTTP in the background, checks it against the expected ad type, then
 * caches its images before handing the result to a ResponseInterface. doInBackground fills an
 * AdResult with status, message and body; onPostExecute either reports failure at once or calls
 * cacheImage, which starts one AdCache task per image link plus one for the app icon. Each
 * finished task calls onImageCached, which points the result at the cached file and delivers it
 * once the counter reaches the total. The counters live on the instance, so each AdRequest handles
 * a single response.
 */
package com.torvito;

import com.torvito.sdk.core.Http;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AdRequest extends AsyncTask<String, Void, AdResult> {
	private final static String TAG = "[TorviTo]AdRequest";
	private ResponseInterface mResponse;
	private Context mContext;
	private int mRequestType = -1;
	private AdResult mAdResult = null;
	private int mTotalImageCount = 0;
	private int mCurrentImageCount = 0;

	public AdRequest(Context context, ResponseInterface mResponseHandler, int requestType) {
		this.mContext = context;
		this.mResponse = mResponseHandler;
		this.mRequestType = requestType;
	}

	public void abort() {
		Log.d(TAG, "abort Ad");
		cancel(true);
	}

	@Override
	protected AdResult doInBackground(String... params) {
		Log.d(TAG, "load Ad");
		AdResult adResult = new AdResult();
		adResult.location = params[0];

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(Http.getCustomUrl(adResult.location)).openConnection();
			if (Build.VERSION.SDK_INT >= 21) connection.setUseCaches(false);
			connection.setConnectTimeout(10000);
			connection.connect();
			// getting status code and use it in overrided onPostExecute()
			adResult.status = connection.getResponseCode();
			adResult.message = connection.getResponseMessage();

			// getting content
			BufferedReader in = new BufferedReader(new InputStreamReader((InputStream) connection.getContent()));
			String line = "";
			// Line breaks are dropped: each line read is appended directly, and the first pass
			// appends the empty starting value.
			do {
				adResult.content += line;
				line = in.readLine();
			} while (line != null);

			adResult.init();
		} catch (Exception ex) {
			// On any exception init is skipped and the result keeps only the fields set before the
			// failure.
			Log.e(TAG, ex.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return adResult;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(AdResult result) {
		// check that the ads type from the response matches the requested type
		// to make sure that the space id is valid
		if (result.getAdsType() != mRequestType && result.status != -1) {
			// A type mismatch becomes a failure with status -1 and empty content; a result whose
			// status is already -1 skips this and reaches the non-OK branch below.
			result.status = -1;
			result.message = "Fail to load ads. Check if space id is valid.";
			result.content = "";
			Log.d(TAG, "ads loaded is not valid, check space id");
			mResponse.onResponse(result);
		} else {
			if (result.status == HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "Ad Received and loading content now...");
				// Delivery to mResponse is deferred until every image has been cached.
				cacheImage(result);
			} else {
				mResponse.onResponse(result);
			}
		}
	}

	private void cacheImage(AdResult result) {
		ArrayList<String> ads_links = pullLinks(result.getAds());
		mAdResult = result;
		// The total is fixed before any task starts, so onImageCached compares against the full
		// count; e.g. 3 banner links plus an icon give 4, and the response goes out on the fourth
		// callback.
		mTotalImageCount = ads_links.size();

		// icon image
		if (result.getAppIconURL() != null) {
			mTotalImageCount += 1;
			AdCache appicon = new AdCache(mContext) {
				@Override
				protected void onPostExecute(String cached) {
					// getLocation returns the URL that was requested, which is the text
					// onImageCached replaces.
					String url = getLocation();
					AdRequest.this.onImageCached("appicon", url, cached);
				};
			};
			Log.d(TAG, "Ad Icon is loading, url: " + result.getAppIconURL());
			appicon.execute(result.getAppIconURL());
		}

		// banner images
		for (int i = 0; i < ads_links.size(); i++) {
			new AdCache(mContext) {
				@Override
				protected void onPostExecute(String cached) {
					String url = getLocation();
					AdRequest.this.onImageCached("ads", url, cached);
				};
			}.execute(ads_links.get(i));
		}

		// With no icon and no image links nothing will call onImageCached, so the result is
		// delivered here.
		if (mTotalImageCount == 0) {
			mResponse.onResponse(mAdResult);
		}
	}

	final void onImageCached(String type, String original, String cached) {
		// These callbacks come from AdCache.onPostExecute on the main thread, so the counters are
		// updated from one thread.
		mCurrentImageCount += 1;

		// A failed download passes back the original URL, so replace swaps a link for itself and
		// the icon keeps its remote address.
		if (type.equals("appicon")) {
			mAdResult.setAppIconUrl(cached);
		} else if (type.equals("ads")) {
			mAdResult.replace(original, cached);
		}

		if (mCurrentImageCount == mTotalImageCount) {
			mResponse.onResponse(mAdResult);
		} else {
			Log.d(TAG, (mTotalImageCount - mCurrentImageCount) + " image pending...");
		}
	}

	private ArrayList<String> pullLinks(String text) {
		ArrayList<String> links = new ArrayList<String>();
		String regex = "\\(?\\b(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|](.(?:gif|jpg|jpeg|png|GIF|JPG|JPEG|PNG))";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(text);
		while (m.find()) {
			String urlStr = m.group();
			if (urlStr != null) {
				if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
					urlStr = urlStr.substring(1, urlStr.length() - 1);
				}

				links.add(urlStr);
			}
		}
		return links;
	}
}
