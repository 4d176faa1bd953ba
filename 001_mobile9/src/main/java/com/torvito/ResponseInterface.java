package com.torvito;

/**
 * Receives the result of an {@link AdRequest} once its images are cached.
 */
interface ResponseInterface {
	void onResponse(AdResult result);
}
