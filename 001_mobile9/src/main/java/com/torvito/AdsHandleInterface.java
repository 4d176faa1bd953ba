package com.torvito;

/**
 * Events of an {@link AdWebView}.
 */
interface AdsHandleInterface {
	void onLoad();

	boolean onClose();

	boolean onClick();
}
