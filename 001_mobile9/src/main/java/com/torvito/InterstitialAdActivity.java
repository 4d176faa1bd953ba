/*
 * Full-screen activity that shows the interstitial HTML in an AdWebView and reports its lifecycle
 * through an InterstitialAdStatus built from the event id in the launching intent. The web view
 * stays hidden until its onLoad callback, which marks the ad showed. A click opens the tracking
 * link with a VIEW intent and marks it clicked, and onDestroy marks it closed. These property
 * names match the ones InterstitialAd maps to listener callbacks.
 */
package com.torvito;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class InterstitialAdActivity extends Activity {
	private final static String TAG = "[TorviTo]InterstitialAdActivity";
	private String mHtml;
	private String mTrackingLink;
	private int mEventId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		mHtml = extras.getString("html");
		mTrackingLink = extras.getString("tracking_link");
		// getInt returns 0 when the status id extra is absent.
		mEventId = extras.getInt("ad_status_id");
		init();
	}
	
	InterstitialAdStatus mAdStatus;
	private void init () {
		mAdStatus = new InterstitialAdStatus(mEventId);
		
		// init Webview
		mWebview = new AdWebView(this);
		mWebview.setListener(new AdsHandleInterface() {
			
			@Override
			public void onLoad() {
				// start to show
				mAdStatus.setShowed(true);
				mWebview.show();
			}
			
			@Override
			public boolean onClose() {
				// Finishing leads to onDestroy, which is where closed is reported, so a close from
				// the ad and a back press take the same path.
				finish();
				return true;
			}
			
			@Override
			public boolean onClick() {
				// start intent
				showAds();
				return true;
			}
		});
		mWebview.init();
		mWebview.hide();
		mWebview.setHtml(mHtml);
		
		// init layer
		RelativeLayout layer = new RelativeLayout(this);
		layer.setGravity(Gravity.CENTER);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layer.addView(mWebview, params);
		setContentView(layer);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	AdWebView mWebview;
	final void showAds() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(mTrackingLink));
		startActivity(intent);
		mAdStatus.setClicked(true);
	}
	
	@Override
	public void onDestroy() {
		mAdStatus.setClosed(true);
		super.onDestroy();
	}
}
