/*
 * Static holder for one banner, one Facebook interstitial and one MoPub interstitial, all tied to
 * Ad.activity. The load methods create an ad only when its field is null and the activity is not
 * finishing. Loader callbacks then set the loaded flags that the show methods require. Each show
 * method spaces out displays with its own call counter. Dismissals and failures clear the ad field
 * and reload it, either at once or after 20 seconds through a retry handler. destroyAds tears
 * everything down and clears Ad.activity, which turns later load calls into no-ops.
 */
package mobile9.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import mobile9.core.Config;

public class Ad {

	/**
	 * The MoPub path calls onShown from onInterstitialShown. It calls onDismissed on dismissal, or
	 * at once when a granted show finds the ad not ready.
	 */
	public interface InterstitialListener {
		void onDismissed();
		void onShown();
	}

	public static Activity activity;
	public static AdView bannerView;
	public static InterstitialAd fbInterstitial;
	public static MoPubInterstitial mopubInterstitial;
	
	public static InterstitialListener fbPendingListener;
	public static InterstitialListener pendingListener;
	
	/**
	 * Each counted show request increments these, starting from 0. A count of 2 or any multiple of
	 * 5 allows a display.
	 */
	public static int fbShowCount = 0;
	public static int mopubShowCount = 0;

	public static Handler mopubRetryHandler;
	public static Handler fbRetryHandler;
	
	public static boolean fbAdLoaded;
	public static boolean mopubAdLoaded;


	public static void destroyAds() {
		if (Ad.bannerView != null) {
			final Handler handler = new Handler(Looper.getMainLooper());
			// Banner removal is posted to the main looper because view changes must run on the UI
			// thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					final ViewGroup parent = (ViewGroup) Ad.bannerView.getParent();
					if (parent != null)
						parent.removeView(Ad.bannerView);
					Ad.bannerView.destroy();
					Ad.bannerView = null;
				}
			});
		}

		if (Ad.fbInterstitial != null) {
			Ad.fbInterstitial.destroy();
			Ad.fbInterstitial = null;
		}

		if (Ad.mopubInterstitial != null) {
			Ad.mopubInterstitial.destroy();
			Ad.mopubInterstitial = null;
		}

		if (Ad.pendingListener != null) {
			Ad.pendingListener = null;
		}

		if (Ad.mopubRetryHandler != null) {
			Ad.mopubRetryHandler.removeCallbacksAndMessages(null);
		}

		if (Ad.fbRetryHandler != null) {
			Ad.fbRetryHandler.removeCallbacksAndMessages(null);
		}

		Ad.activity = null;
	}

	/**
	 * Returns true when the request used a display slot, even if the ad was not ready and the
	 * listener was dismissed at once. skipCounting grants the slot without touching the counter.
	 */
	public static boolean showMopubInterstitial(boolean skipCounting, InterstitialListener listener) {
		if (Ad.mopubInterstitial != null && mopubAdLoaded) {
			boolean shown = false;
			if (skipCounting) {
				shown = true;
			}
			else {
				Ad.mopubShowCount++;
				final int show = Ad.mopubShowCount;
				// For example, calls 1 through 10 give counts 1 through 10, and only 2, 5 and 10
				// show an ad.
				if (show > 0 && ((show == 2) || (show % 5 == 0))) {
					shown = true;
				}
			}
			if (shown) {
				Ad.pendingListener = listener;
				if (Ad.mopubInterstitial.isReady()) {
					Ad.mopubInterstitial.show();
				}
				else {
					// When the ad is not ready, onDismissed fires immediately so the caller's flow
					// still goes on.
					Ad.pendingListener = null;
					if (listener != null) {
						listener.onDismissed();
					}
				}
				return true;
			}
		}
		return false;
	}

	public static void loadMopubInterstitial() {
		if (Ad.mopubInterstitial == null && Ad.activity != null && !Ad.activity.isFinishing()) {
			mopubAdLoaded = false;
			Ad.mopubInterstitial = new MoPubInterstitial(Ad.activity, "YOUR_MOPUB_AD_UNIT_ID");
			Ad.mopubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
				@Override
				public void onInterstitialDismissed(MoPubInterstitial arg0) {
					if (Ad.pendingListener != null) {
						Ad.pendingListener.onDismissed();
						Ad.pendingListener = null;
					}
					// Nulling the field lets the recursive loadMopubInterstitial pass its null
					// check and build a new interstitial.
					if (Ad.mopubInterstitial != null) {
						Ad.mopubInterstitial = null;
					}
					if (ScreenSize.isNetworkConnected()) {
						loadMopubInterstitial();
					}
				}

				@Override
				public void onInterstitialFailed(MoPubInterstitial arg0, MoPubErrorCode error) {
					Log.d("Advertisement", "Ad.initMopubVideoAd, onRewardedVideoLoadFailure=" + error.toString());
					// A failure retries after 20000 ms, and only if a network connection is
					// reported at that moment.
					Ad.mopubRetryHandler = new Handler(Looper.getMainLooper());
					Ad.mopubRetryHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Ad.mopubRetryHandler = null;
							if (Ad.mopubInterstitial != null) {
								Ad.mopubInterstitial = null;
							}
							if (ScreenSize.isNetworkConnected()) {
								loadMopubInterstitial();
							}
						}
					}, 20000);
				}

				@Override
				public void onInterstitialLoaded(MoPubInterstitial arg0) {
					Log.d("Advertisement", "Ad.initMopubVideoAd, onInterstitialLoaded");
					mopubAdLoaded = true;
				}

				@Override
				public void onInterstitialShown(MoPubInterstitial arg0) {
					if (Ad.pendingListener != null) {
						Ad.pendingListener.onShown();
					}
				}

				@Override
				public void onInterstitialClicked(MoPubInterstitial arg0) {
				}
			});
			Ad.mopubInterstitial.load();
		}
	}

	/**
	 * Uses the same rule (count 2 or multiples of 5) as MoPub, but with its own fbShowCount.
	 */
	public static boolean showFbInterstitial() {
		if (Ad.fbInterstitial != null && fbAdLoaded) {
			boolean shown = false;
			Ad.fbShowCount++;
			final int show = Ad.fbShowCount;
			if (show > 0 && ((show == 2) || (show % 5 == 0))) {
				shown = true;
			}
			if (shown) {
				Ad.fbPendingListener = null;
				Ad.fbInterstitial.show();
			}
		}
		return false;
	}

	public static void loadFbInterstitial() {
		// An empty Config.facebookAppIdSecondary turns Facebook interstitials off entirely.
		if (Ad.fbInterstitial == null && Ad.activity != null && !Ad.activity.isFinishing() && !Config.facebookAppIdSecondary.isEmpty()) {
			fbAdLoaded = false;
			Ad.fbInterstitial = new InterstitialAd(Ad.activity, Config.facebookAppIdSecondary);
			Ad.fbInterstitial.setAdListener(new Ad$2());
			Ad.fbInterstitial.loadAd();
		}
	}
}
