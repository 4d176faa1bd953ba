/*
 * Callbacks for the Facebook interstitial held in Ad's static fields. A successful load sets
 * Ad.fbAdLoaded. A dismissal notifies and clears the pending listener, drops the ad and schedules
 * a fresh load.
 */
package mobile9.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;

public final class Ad$2 implements InterstitialAdListener {
    @Override
    public void onAdClicked(com.facebook.ads.Ad ad) {
    }

    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {
        Log.d("Advertisement", "Ad.loadFbInterstitialAd:AD_LOADED");
        // showFbInterstitial shows nothing until this flag is true.
        Ad.fbAdLoaded = true;
    }

    @Override
    public void onError(com.facebook.ads.Ad ad, AdError adError) {
        // A load error clears the field so a later loadFbInterstitial reloads; no retry is scheduled from here.
        Log.d("Advertisement", "Ad.loadFbInterstitialAd:AD_FAILED=" + adError.getErrorMessage());
        Ad.fbInterstitial = null;
    }

    @Override
    public void onInterstitialDismissed(com.facebook.ads.Ad arg0) {
        if (Ad.fbPendingListener != null) {
            Ad.fbPendingListener.onDismissed();
            Ad.fbPendingListener = null;
        }
        Ad.fbInterstitial = null;
        // Clearing fbInterstitial first lets the delayed loadFbInterstitial pass its null check.
        // Keeping the handler in Ad.fbRetryHandler lets destroyAds cancel the 20000 ms reload.
        Ad.fbRetryHandler = new Handler(Looper.getMainLooper());
        Ad.fbRetryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Ad.loadFbInterstitial();
            }
        }, 20000);
    }

    @Override
    public void onInterstitialDisplayed(com.facebook.ads.Ad arg0) {
    }

    @Override
    public void onLoggingImpression(com.facebook.ads.Ad arg0) {
    }
}
