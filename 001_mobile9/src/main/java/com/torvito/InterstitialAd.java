/*
 * Loads one interstitial ad for a space id and shows it in a separate activity. loadAd builds a
 * request URL from the space id and device parameters and hands it to an AdRequest, whose reply
 * reaches mResponseHandler; that handler stores the result, sets mReady and reports to the
 * AdListener. show starts InterstitialAdActivity with the ad HTML, tracking link and status event
 * id. Status changes named clicked, closed and showed become listener callbacks, but only while an
 * ad is ready. Call loadAd and wait for onReceiveAd before show, because show does nothing until
 * mReady is set.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Interstitial Ad
 * 
 * @see {@link AdRequest}
 *
 */
public class InterstitialAd implements Ad 
{
	private final static String TAG = "[TorviTo]InterstitialAd";
	private final static int REQUEST_CODE = 1;
	private Context mContext;
	private String mSpaceId;
	private InterstitialAdStatus mAdStatus;
	/**
	 * Set only by a 200 response, and cleared by loadAd and by any other status; it gates both
	 * show and the status callbacks.
	 */
	boolean mReady = false;
	AdListener mAdListener;
	private AdRequest mAdRequest;
	AdResult mAdResult;
	
	private boolean mTesting = false;
	private static String mBaseUrl = "https://www.adserver.example/get_ad/?sid=%s&os=android";
	private static String mTestUrl = "https://test.adserver.example/?act=get_ad&sid=%s&os=android";
	
	/**
	 * Constructor
	 * @param context Context
	 * @param spaceId specified space id
	 */
	public InterstitialAd(Context context, String spaceId)
	{
		mContext = context;
		mSpaceId = spaceId;
		Log.d(TAG, "init with space id:" + spaceId);
		
		mAdStatus = new InterstitialAdStatus();
		mAdStatus.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					String propertyName = evt.getPropertyName();
					// Status events are dropped when no ad is ready or no listener is set, and an
					// exception from the listener is logged rather than passed back to the status
					// source.
					if (mReady && mAdListener != null) {
						if (propertyName.equals("clicked")) {
							mAdListener.onLeaveApplication(getAd());
						} else if (propertyName.equals("closed")) {
							mAdListener.onDismissScreen(getAd());
						} else if (propertyName.equals("showed")) {
							mAdListener.onPresentScreen(getAd());
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
			}
		});
		
		// Field initializers run before the constructor body, so mResponseHandler, declared
		// further down, is already set when it is passed here.
		mAdRequest = new AdRequest(mContext, mResponseHandler, REQUEST_CODE);
	}
	
	final Ad getAd() {
		return this;
	}
 	
	@Override
	public boolean isReady() {
		return mReady;
	}
	
	@Override
	public void loadAd() {
		mReady = false;
		mAdStatus.reset();
		
		// Generate AdRequest
		DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
		if (AdUtils.isDeviceInfoReady()) {
			String baseUrl;
			if (mTesting) {
				baseUrl = String.format(mTestUrl, mSpaceId);
			} else {
				baseUrl = String.format(mBaseUrl, mSpaceId);
			}
			// Each parameter string is appended as one more query pair after sid and os; a null
			// array leaves only those two.
			String[] params = deviceInfo.buildParams("ad");
			if (params != null) {
				for (int i = 0; i < params.length; i ++) {
					baseUrl += "&" + params[i];
				}
			}
			// start Request AD
			mAdRequest.execute(baseUrl);
		} else {
			// device info not ready yet: fetch it, then retry
			new AdUtils() {
				@Override
				public void refresh() {
					loadAd();
				}
			}.request(mContext);
		}
	}
	
	@Override
	public void setTesting(boolean testing) {
		mTesting = testing;
	}

	@Override
	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}
	
	@Override
	public void stopLoading() {
		mAdRequest.abort();
	}
	
	@Override
	public void show() {
		if (mReady) {
			Log.d(TAG, "open interstital ads activity");
			Intent active = new Intent(mContext, InterstitialAdActivity.class);
			active.putExtra("html", mAdResult.getAds());
			active.putExtra("tracking_link", mAdResult.getTrackerLink());
			active.putExtra("ad_status_id", mAdStatus.getEventId());
			// The stored context need not be an activity, and starting an activity from a
			// non-activity context requires the new-task flag.
			active.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(active);
		} else {
			Log.d(TAG, "ads not ready");
		}
	}
	
	private ResponseInterface mResponseHandler = new ResponseInterface() {
		
		@Override
		public void onResponse(AdResult result) {
			try {
				// Only status 200 counts as success; any other status becomes an AdErrorCode
				// carrying the server message.
				switch (result.status) {
				case 200:
					mAdResult = result;
					mReady = true;
					if (mAdListener != null) {
						mAdListener.onReceiveAd(getAd());
					}
					break;
				default:
					mReady = false;
					AdErrorCode errorCode = new AdErrorCode(result.status, result.message);
					if (mAdListener != null) {
						mAdListener.onFailedToReceiveAd(getAd(), errorCode);
					}
					break;
				}
			} catch (Exception e) {
				
			}
		}
	};
}
