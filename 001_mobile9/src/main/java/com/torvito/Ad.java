package com.torvito;

/**
 * An ad unit: {@link InterstitialAd}, {@link BannerAdView} and {@link PopUpAdView}.
 */
public interface Ad {
	boolean isReady();

	/**
	 * Load results arrive through the listener given to setAdListener.
	 */
	void loadAd();

	void setTesting(boolean testing);

	void setAdListener(AdListener listener);

	void stopLoading();

	void show();
}
