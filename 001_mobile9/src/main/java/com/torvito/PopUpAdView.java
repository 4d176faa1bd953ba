/*
 * Shows a floating pop-up ad as a small draggable tile (an icon over a label) that opens into a
 * panel whose web view renders the ad HTML. loadAd builds the request URL from the space id plus
 * device parameters and runs the AdRequest. A status-200 response fills the icon and HTML, makes
 * the view visible and calls show(). The web view's load callback marks the ad ready. Changes to
 * the shared AdStatus become AdListener callbacks, but only once the ad is ready. Taps switch
 * between the tile and the panel, and subclasses position the view through the onDrag, onChange
 * and onExpand hooks.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PopUpAdView extends FrameLayout implements Ad {
	private static final String TAG = "[TorviTo]PopUpAdView";

	/**
	 * Passed to the AdRequest constructor together with the response handler.
	 */
	private static int REQUEST_CODE = 2;
	/**
	 * Request URL templates: %s takes the space id, and loadAd then appends each device parameter
	 * after an "&".
	 */
	private static String mTestUrl = "http://staging.example/ads/?act=get_ad&sid=%s&os=android";
	private static String mBaseUrl = "http://ads.example/get_ad/?sid=%s&os=android";

	final Context mContext;
	private final String mSpaceId;
	private boolean mTesting = false;
	/**
	 * mReady is set when the web view finishes loading and mShow by show(); "showed" is reported
	 * as true only when both hold, whichever of the two happens second.
	 */
	boolean mReady = false;
	boolean mShow = false;
	AdListener mAdListener = null;
	/**
	 * These three sizes start in dp and are converted to px in init before any layout uses them;
	 * at density 2 they become 96, 20 and 6 px.
	 */
	private int mIconSize = 48;
	private int mMargin = 10;
	private int mShadowMargin = 3;
	private int mBackgroundColor;
	private FrameLayout mShrinkView;
	ImageView mIconView;
	private TextView mInfo;
	private FrameLayout mExtendView;
	private FrameLayout mAdsWrapperView;
	AdWebView mWebview;
	private boolean mIsExpanded = false;

	/**
	 * Tile size in px: at density 2, width = 96 + 2*20 = 136 and height = 136 + 28 = 164.
	 */
	private int mShrinkHeight = 0;
	private int mShrinkWidth = 0;

	final Ad getAd() {
		return this;
	}
	
	/**
	 * Marking the status closed becomes onDismissScreen, provided the ad is ready.
	 */
	private void hide() {
		mShow = false;
		mAdStatus.setClosed(true);
	}


	/**
	 * Toggles between the panel and the tile, and always reports the tap as handled.
	 */
	protected boolean onClick() {
		if (!mIsExpanded) {
			extendAds();
		} else {
			shrinkAds(false);
		}
		return true;
	}

	AdResult mAdResult;
	AdStatus mAdStatus;
	private AdRequest mAdRequest;

	private FrameLayout mWrapperView;


	/**
	 * On status 200 the result is stored for the later tracker link and the ad is shown; any other
	 * status clears readiness and passes the status and message to the listener as an error code.
	 */
	private ResponseInterface responseHandler = new ResponseInterface() {
		@Override
		public void onResponse(AdResult result) {
			try {
				switch (result.status) {
				case 200:
					mAdResult = result;
					mIconView.setImageBitmap(mAdResult.getAppIcon());
					mWebview.setHtml(mAdResult.getAds());
					setVisibility(View.VISIBLE);
					show();
					break;
				default:
					mReady = false;
					AdErrorCode code = new AdErrorCode(result.status, result.message);
					if (mAdListener != null) {
						mAdListener.onFailedToReceiveAd(getAd(), code);
					}
				}
			} catch (Exception e) {

			}
		}   
	};

	public PopUpAdView(Context context, String spaceId) {
		super(context);
		mContext = context;
		mSpaceId = spaceId;
		init();
	}

	/**
	 * Sizes must be converted before initShrink and initExtend read them, and the request is
	 * created last because it needs responseHandler.
	 */
	private void init() {
		Log.d(TAG, "init with space id:" + mSpaceId);
		mShadowMargin = convertDpToPx(mShadowMargin);
		mIconSize = convertDpToPx(mIconSize);
		mMargin = convertDpToPx(mMargin);
		mShrinkWidth = mIconSize + mMargin * 2;
		mShrinkHeight = mShrinkWidth + convertDpToPx(14f);
		mBackgroundColor = Color.parseColor("#232323");

		initShrink();
		initExtend();

		mAdStatus = new AdStatus();
		mAdStatus.addPropertyChangeListener(new PropertyChangeListener() { 
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				try {
					final String name = evt.getPropertyName();
					// Events that arrive before the web view has loaded are dropped, so a click or
					// close before then is never reported.
					if (mReady && mAdListener != null) {
						if (name.equals("clicked")) {
							if (mAdListener != null) {
								mAdListener.onLeaveApplication(getAd());
							}
						}
						else if (name.equals("closed")) {
							if (mAdListener != null) {
								mAdListener.onDismissScreen(getAd());
							}
						}
						else if (name.equals("showed")) {
							if (mAdListener != null) {
								mAdListener.onPresentScreen(getAd());
							}
						}
					}
				} catch (Exception e) {

				}
			}
		});
		mAdRequest = new AdRequest(mContext, responseHandler, REQUEST_CODE);
	}

	/**
	 * Builds the collapsed tile: a bottom-aligned wrapper sized for the tile plus the shadow, a
	 * translucent shadow layer offset by the shadow margin, and the opaque tile inside the wrapper
	 * holding the label and icon.
	 */
	@SuppressLint("RtlHardcoded")
	private void initShrink() {
		LayoutParams p;

		p = new LayoutParams(
				mShrinkWidth + mShadowMargin, 
				mShrinkHeight + mShadowMargin);
		p.gravity = Gravity.BOTTOM;
		mWrapperView = new FrameLayout(mContext);
		mWrapperView.setLayoutParams(p);
		addView(mWrapperView);

		p = new LayoutParams(
				mShrinkWidth,
				mShrinkHeight);
		p.leftMargin += mShadowMargin;
		p.topMargin += mShadowMargin;
		FrameLayout v = new FrameLayout(mContext);
		v.setBackgroundColor(mBackgroundColor);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			v.setAlpha(0.3f);
		}
		v.setLayoutParams(p);
		addView(v);

		p = new LayoutParams(
				mShrinkWidth,
				mShrinkHeight);
		p.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		p.bottomMargin += mShadowMargin;
		p.rightMargin += mShadowMargin;
		mShrinkView = new FrameLayout(mContext);
		mShrinkView.setBackgroundColor(mBackgroundColor);
		mShrinkView.setLayoutParams(p);
		mWrapperView.addView(mShrinkView);

		p = new LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		p.bottomMargin += (int)mMargin/2;
		mInfo = new TextView(mContext);
		mInfo.setText(" try this!");
		mInfo.setTextColor(Color.WHITE);
		mInfo.setTypeface(null, Typeface.BOLD);
		mInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		mInfo.setEnabled(false);
		mInfo.setLayoutParams(p);
		mShrinkView.addView(mInfo);

		p = new LayoutParams(mIconSize, mIconSize);
		p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		p.topMargin += mMargin;
		p.leftMargin += mMargin;
		p.rightMargin += mMargin;
		mIconView = new ImageView(mContext);
		mIconView.setEnabled(false);
		mIconView.setLayoutParams(p);
		mShrinkView.addView(mIconView);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopUpAdView.this.onClick();
			}
		});
		// The tile starts out draggable and stays invisible until a status-200 response arrives.
		enableListener(true);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds the panel but does not attach it; getExtendedView hands it out so callers can place
	 * it.
	 */
	private void initExtend() {
		LayoutParams p;
		mExtendView = new FrameLayout(mContext); 

		p = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// The shadow layer's margins shift it right and down by the shadow margin relative to the
		// ad wrapper below, for example top 26 and bottom 14 at density 2.
		p.bottomMargin += mMargin - mShadowMargin;
		p.topMargin += mMargin + mShadowMargin;
		p.leftMargin += mMargin + mShadowMargin;
		p.rightMargin += mMargin - mShadowMargin;
		FrameLayout v = new FrameLayout(mContext);
		v.setBackgroundColor(mBackgroundColor);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			v.setAlpha(0.3f);
		}
		v.setLayoutParams(p);

		p = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		p.bottomMargin += mMargin;
		p.topMargin += mMargin;
		p.leftMargin += mMargin;
		p.rightMargin += mMargin;
		mAdsWrapperView = new FrameLayout(mContext);
		mAdsWrapperView.setLayoutParams(p);
		mAdsWrapperView.setBackgroundColor(mBackgroundColor);

		mWebview = new AdWebView(mContext);
		mWebview.setListener(new AdsHandleInterface() {
			@Override
			public boolean onClose() {
				shrinkAds(true);
				return true;
			}

			@Override
			public boolean onClick() {
				// A click collapses the ad, then opens the tracker link; NEW_TASK is needed
				// because the context may be a Service rather than an Activity.
				shrinkAds(true);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
				i.setData(Uri.parse(mAdResult.getTrackerLink()));
				mContext.startActivity(i); 
				mAdStatus.setClicked(true);
				return true;
			}

			@Override
			public void onLoad() {
				// Readiness comes from the HTML finishing loading, not from the network response.
				mReady = true;
				mAdStatus.setShowed(mShow && mReady);
				if (mAdListener != null) {
					mAdListener.onReceiveAd(getAd());
				}

			}
		});
		p = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		p.gravity = Gravity.CENTER;
		mWebview.setLayoutParams(p);
		mWebview.init();
		mWebview.enableTouch();
		mAdsWrapperView.addView(mWebview);

		mExtendView.addView(mAdsWrapperView);
		mExtendView.addView(v);

		// The shadow is added after the wrapper, so the wrapper is raised to keep it drawn above
		// the shadow.
		mAdsWrapperView.bringToFront();

		mExtendView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopUpAdView.this.onClick();
			}
		});
	}

	protected FrameLayout getExtendedView() {
		return mExtendView;
	}

	/**
	 * true dismisses the ad entirely and stops PopUpAdService with State 0; false goes back to the
	 * tile, raises it, turns dragging back on and calls the onChange hook.
	 */
	public void shrinkAds(boolean isCollapsed) {
		mIsExpanded = false;
		if (isCollapsed) {
			hide();
			mContext.stopService(new Intent(mContext, PopUpAdService.class).putExtra("State", 0));
		} else {
			bringToFront();
			enableListener(true);
			onChange();
		}
	}

	/**
	 * Dragging is turned off while expanded, and expanding counts as a click on the status.
	 */
	public void extendAds() {
		mIsExpanded = true;
		enableListener(false);
		onExpand();
		mAdStatus.setClicked(true);
		onChange();
	}

	/**
	 * The y value is the negative screen height, so the point lies one screen above the origin.
	 */
	protected Point getExpandLowestPoint() {
		Point p = getScreenSize();
		return new Point(0, -p.y);
	}

	/**
	 * Snaps x to the left or right edge and clamps y within the screen, after taking 25 dp off the
	 * height. Example with a 1080 px width, tile 136 and margin 20: the split is (1080-136)/2 =
	 * 472, so x = 500 gives 1080-136-20-6 = 918.
	 */
	protected Point getEdgePoint(int x, int y) {
		int screenHeight = getScreenSize().y - convertDpToPx(25);
		int screenWidth = getScreenSize().x;
		int margin = mMargin;

		Log.d(TAG, "screensize:" + screenWidth + "X" + screenHeight);

		int pointX = 0;
		if (x < ((screenWidth - mShrinkWidth) / 2)) {
			// 往左贴边
			pointX = 0 + mMargin;
		} else {
			pointX = screenWidth - mShrinkWidth - margin - mShadowMargin;
		}

		int pointY;
		if (y < margin) {
			pointY = margin;
		} 
		else if (y > screenHeight - margin - mShrinkHeight) {
			pointY = screenHeight - margin - mShrinkHeight - mShadowMargin;
		}
		else {
			pointY = y;
		}
		return new Point(pointX, pointY);
	}


	@Override
	public boolean isReady() {
		return mReady;
	}

	@Override
	public void loadAd() {
		mReady = false;
		mAdStatus.reset();

		DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
		if (AdUtils.isDeviceInfoReady()) {
			// Init the request url
			String url;
			if (mTesting) {
				url = String.format(mTestUrl, mSpaceId);
			} else {
				url = String.format(mBaseUrl, mSpaceId);
			}
			// Add device info to the url
			String[] paras = deviceInfo.buildParams("ad");
			if (paras != null) {
				for (int i = 0; i < paras.length; i++) {
					url += "&" + paras[i];
				}
			}
			// The request is sent only while its task has not started yet; otherwise this call
			// sends nothing.
			if (mAdRequest.getStatus() == AsyncTask.Status.PENDING) {
				mAdRequest.execute(url);
			}
		} else {
			// If device info is not ready yet, it is fetched first and loadAd runs again from
			// refresh.
			new AdUtils(){
				@Override
				public void refresh() {
					loadAd();
				}
			}.request(mContext);
		}
	}

	@Override
	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	@Override
	public void stopLoading() {
		// Aborts the network request and also any HTML still loading.
		mAdRequest.abort();
		mWebview.stopLoading();
	}

	@Override
	public void show() {
		mShow = true;
		mAdStatus.setShowed(mShow && mReady);
	}


	@Override
	public void setTesting(boolean test) {
		mTesting = test;
	}

	public boolean isExpand() {
		return mIsExpanded;
	}

	/**
	 * Hooks that do nothing by default; subclasses override them to drag, reposition or expand the
	 * view.
	 */
	protected boolean onDrag(View view, MotionEvent event) {
		return false;
	}

	protected boolean onChange() {
		return false;
	}

	protected void onExpand() {

	}

	@SuppressWarnings("deprecation")
	private int convertDpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@SuppressWarnings("deprecation")
	private Point getScreenSize() {
		Display display = null;
		if (mContext instanceof Activity) {
			display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
		} else if (mContext instanceof Service) {
			display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
		Point point = new Point();
		if (display != null) {
			if(android.os.Build.VERSION.SDK_INT >= 13) {
				display.getSize(point);
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				point.x = metrics.widthPixels;
				point.y = metrics.heightPixels;
			}
		}
		return point;
	}

	/**
	 * When enabled, every touch goes to onDrag; passing false removes the touch listener.
	 */
	private void enableListener(boolean enable) {
		if (enable) {
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return onDrag(v, event);
				}
			});
		} else {
			setOnTouchListener(null);
		}
	}
}
