/*
 * WebView that renders ad HTML and reports three events to an AdsHandleInterface: a close link, a
 * click on a link containing http, and the first page finish after each setHtml. setListener must
 * be called before content loads, since the client calls mAdsHandle without a null check, and init
 * must run to install that client.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebView extends WebView {
	private final static String TAG = "[TorviTo]AdWebView";
	AdsHandleInterface mAdsHandle;
	boolean mOnload = false;

	public AdWebView(Context context) {
		this(context, null);
	}

	public AdWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AdWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setListener(AdsHandleInterface listener) {
		this.mAdsHandle = listener;
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	public void enableTouch() {
		// enable touch
		this.setOnTouchListener(null);
		// JavaScript is switched on only here; init leaves it at the WebView default.
		getSettings().setJavaScriptEnabled(true);
	}

	@SuppressLint("InlinedApi")
	public void init() {
		setDrawingCacheEnabled(true);

		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(false);
		
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			// Software rendering on API 11 and above; render priority is set only below API 18.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		if (android.os.Build.VERSION.SDK_INT < 18) {
			getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		
		// Ad content is never served from the WebView cache.
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("close://now")) {
					return mAdsHandle.onClose();
				} else if (url.contains("http")) {
					return mAdsHandle.onClick();
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// mOnload makes onLoad fire once per setHtml even if several loads finish.
				if (!mOnload) {
					mOnload = true;
					mAdsHandle.onLoad();
				}
			}
		});
	}

	public void show() {
		this.setVisibility(View.VISIBLE);
	}

	public void hide() {
		this.setVisibility(View.INVISIBLE);
	}

	public void setHtml(String data) {
		// Resetting mOnload before loading lets the next finished page report a fresh load.
		mOnload = false;
		loadUrl("about:blank");
		loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
		setBackgroundColor(Color.TRANSPARENT);
	}
}
