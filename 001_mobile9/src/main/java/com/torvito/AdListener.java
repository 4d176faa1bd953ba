package com.torvito;

/**
 * Events of an {@link Ad}.
 */
public interface AdListener {
	/**
	 * Every callback passes its ad, so one listener can serve several ads.
	 */
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdErrorCode errorCode);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
