/*
 * Banner ad view that requests an ad for a space id, shows its HTML in an AdWebView and reports
 * lifecycle events to an optional AdListener. loadAd builds the request URL with device parameters
 * and runs an AdRequest; mResponseHandler loads the returned HTML or reports failure, and the web
 * view's onLoad marks the ad ready. Status changes made through AdStatus by show, hide and clicks
 * are forwarded as listener callbacks, but only while the ad is ready.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

public class BannerAdView extends RelativeLayout implements Ad {
	private final static String TAG = "[TorviTo]BannerAdView";
	/**
	 * Passed to AdRequest as the ad type the response must report; any other type is turned into a
	 * failure.
	 */
	private final static int REQUEST_CODE = 6;
	private boolean mTesting = false;
	private static String mTestUrl = "http://test.adserver.example/?act=get_ad&sid=%s&os=android";
	private static String mBaseUrl = "http://www.adserver.example/get_ad/?sid=%s&os=android";
	/**
	 * Banner size in dp, converted in place to pixels by init; at a density of 2.0 it becomes 640
	 * by 100.
	 */
	private int mHeight = 50;
	private int mWidth = 320;
	private AdRequest mAdRequest;
	AdWebView mWebview;
	AdResult mAdResult;
	boolean mReady = false;
	boolean mShow = false;
	AdListener mAdListener = null;
	private final String mSpaceId;
	private final Context mContext;
	AdStatus mAdStatus;

	private ResponseInterface mResponseHandler = new ResponseInterface() {
		@Override
		public void onResponse(AdResult mResult) {
			try {
				// A 200 only loads the HTML; mReady and onReceiveAd wait for the web view's
				// onLoad. Any other status, including the -1 set for a type mismatch, clears
				// mReady and reports an AdErrorCode built from the status and message.
				switch (mResult.status) {
				case HttpURLConnection.HTTP_OK:
					mAdResult = mResult;
					mWebview.setHtml(mAdResult.getAds());
					break;
				default:
					mReady = false;
					AdErrorCode error = new AdErrorCode(mResult.status, mResult.message);
					if (mAdListener != null) {
						mAdListener.onFailedToReceiveAd(getAd(), error);
					}
					break;
				}
			} catch (Exception ex) {
			}
		}
	};

	final Ad getAd() {
		return this;
	}

	final void hide() {
		mShow = false;
		this.setVisibility(View.INVISIBLE);
		mAdStatus.setClosed(true);
	}

	public BannerAdView(Context context, String spaceID) {
		super(context);
		this.mContext = context;
		this.mSpaceId = spaceID;
		init();
	}

	private int convertDpToPx(float dp) {
		Resources r = this.getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, r.getDisplayMetrics());
		return px;
	}

	private void init() {
		Log.d(TAG, "init with space id:" + mSpaceId);
		// convert to pixels
		mWidth = convertDpToPx(mWidth);
		mHeight = convertDpToPx(mHeight);

		mWebview = new AdWebView(mContext);
		mWebview.setListener(new AdsHandleInterface() {
			
			@Override
			public boolean onClose() {
				// Returning true from these handlers stops the WebView from following the link
				// itself.
				hide();
				return true;
			}
			
			@Override
			public boolean onClick() {
				showAds();
				return true;
			}
			
			@Override
			public void onLoad() {
				mReady = true;
				// showed becomes true only once both show() has been called and the page has
				// loaded, in either order; show() evaluates the same expression.
				mAdStatus.setShowed(mShow && mReady);
				if (mAdListener != null) {
					mAdListener.onReceiveAd(getAd());
				}
			}
			
		});
		mWebview.setLayoutParams(new LayoutParams(mWidth, mHeight));
		mWebview.init();

		// add webview to banner
		BannerAdView.this.addView(mWebview);
		
		// handle ads status event
		mAdStatus = new AdStatus();
		mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				try {
					String newValue = event.getPropertyName();
					// Events are dropped until the ad has loaded or while no listener is set; the
					// property name picks the callback, and any exception from a listener is
					// swallowed.
					if (mReady && mAdListener != null) {
						if (newValue.equals("clicked")) {
							mAdListener.onLeaveApplication(getAd());
						} else if (newValue.equals("closed")) {
							mAdListener.onDismissScreen(getAd());
						} else if (newValue.equals("showed")) {
							mAdListener.onPresentScreen(getAd());
						}
					}
				} catch (Exception ex) {
				}
			}
		});

		// initialize AsyncTask ad request
		mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
	}

	public void showAds() {
		// mAdResult is set only by a 200 response, which is also what loads the clickable HTML.
		Intent browse = new Intent(Intent.ACTION_VIEW,
				Uri.parse(mAdResult.getTrackerLink()));

		mContext.startActivity(browse);
		mAdStatus.setClicked(true);
	}

	@Override
	public boolean isReady() {
		return mReady;
	}

	@Override
	public void loadAd() {
		mWebview.show();
		mReady = false;
		// Clearing mReady and the status first means no stale events are forwarded for the new
		// request.
		mAdStatus.reset();
		DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
		// When device info is not ready, AdUtils is asked to fetch it and its refresh callback
		// calls loadAd again from the start.
		if (AdUtils.isDeviceInfoReady()) {
			// append device info to url
			String url;
			if (mTesting) {
				url = String.format(mTestUrl, mSpaceId);
			} else {
				url = String.format(mBaseUrl, mSpaceId);
			}
			// Each returned entry is appended after an '&', e.g. sid abc gives
			// ...?sid=abc&os=android&entry1&entry2.
			String[] query = deviceInfo.buildParams("ad");
			if (query != null) {
				for (int i = 0; i < query.length; i++) {
					String param = query[i];
					url += "&" + param;
				}
			}
			// mAdRequest is created once in init and an AsyncTask can be executed only once, so
			// each view runs this request a single time.
			mAdRequest.execute(url);
		} else {
			// get device info before adRequest
			new AdUtils() {
				@Override
				public void refresh() {
					// restart loadAd from beginning
					loadAd();
				}
			}.request(mContext);
		}
	}

	@Override
	public void setAdListener(AdListener adListener) {
		this.mAdListener = adListener;
	}

	@Override
	public void stopLoading() {
		// Cancels the request task and stops any page load in the web view.
		mAdRequest.abort();
		mWebview.stopLoading();
	}

	@Override
	public void show() {
		mShow = true;
		this.setVisibility(View.VISIBLE);
		mAdStatus.setShowed(mShow && mReady);
	}
	
	@Override
	public void setTesting(boolean test) {
		this.mTesting = test;
	}
}
