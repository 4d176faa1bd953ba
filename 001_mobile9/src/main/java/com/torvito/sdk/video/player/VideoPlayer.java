package com.torvito.sdk.video.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvito.sdk.video.R;
import com.torvito.sdk.video.player.listeners.AbstractVideoPlayerListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The SDK's player: a WebView showing either the player page (res/raw/video_player.html) or the
 * HTML a video comes with, driven by small JavaScript calls. The page reports back through the
 * "PlayerBridge" object: ready, state changes, the current second and errors.
 */
public class VideoPlayer extends WebView {

    public static final String BRIDGE_NAME = "PlayerBridge";

    /**
     * Each listener is held once. Listeners are always notified on the main thread.
     */
    public final List<AbstractVideoPlayerListener> mListeners = new ArrayList<>();
    /**
     * Scripts and bridge reports are both posted here. refresh() can therefore drop every one
     * still queued.
     */
    public final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    public String mUrl;
    public String mHtml;
    public boolean mLoadFailed;

    public VideoPlayer(Context context) {
        super(context);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initialize() {
        WebSettings settings = getSettings();
        // JavaScript is needed both for the player page's calls and for the bridge.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Videos are started from code, without a tap on the page.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The page sees this as the global PlayerBridge object. Only the methods marked
        // @JavascriptInterface can be called from it.
        addJavascriptInterface(new PlayerBridge(), BRIDGE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The flag is reset by each loadPlayer, so it only describes the current page.
                mLoadFailed = true;
            }
        });
        setWebChromeClient(new WebChromeClient());
    }

    public void addListener(AbstractVideoPlayerListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Shows the given HTML, or the player page when there is none, with url as the base URL.
     */
    public void loadPlayer(String url, String html) {
        mUrl = url;
        mHtml = html;
        mLoadFailed = false;
        // Empty HTML counts as none and loads the player page.
        String page = html != null && !html.isEmpty() ? html : readPlayerPage();
        loadDataWithBaseURL(url, page, "text/html", "utf-8", null);
    }

    /**
     * Drops the page and what it still had to report, leaving the player blank.
     */
    public void refresh() {
        // Queued scripts and reports are dropped, so no listener hears from the page being
        // cleared.
        mMainThreadHandler.removeCallbacksAndMessages(null);
        stopLoading();
        loadUrl("about:blank");
    }

    public void loadVideo(String videoId, float startSeconds) {
        // For example, loadVideo("abc", 12.5f) runs loadVideo('abc', 12.5) in the page.
        evaluate("loadVideo('" + videoId + "', " + startSeconds + ")");
    }

    public void play() {
        evaluate("playVideo()");
    }

    public void pause() {
        evaluate("pauseVideo()");
    }

    public void setMute(boolean isMute) {
        evaluate(isMute ? "mute()" : "unMute()");
    }

    private void evaluate(final String script) {
        // Calls from any thread go through the main thread in the order they were posted.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + script);
            }
        });
    }

    private String readPlayerPage() {
        InputStream in = getResources().openRawResource(R.raw.video_player);
        // The "\\A" delimiter reads the whole resource as one token. An empty resource gives "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String page = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        return page;
    }

    /**
     * Called by the page on the WebView's JavaScript thread; each report is handed to the listeners
     * on the main thread.
     */
    public class PlayerBridge {

        @JavascriptInterface
        public void sendReady() {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AbstractVideoPlayerListener listener : mListeners) {
                        listener.onReady();
                    }
                }
            });
        }

        @JavascriptInterface
        public void sendStateChange(String state) {
            // The state is parsed on the JavaScript thread, and only the result is passed to the
            // main thread.
            final PlayerConstants.PlayerState playerState = parseState(state);
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AbstractVideoPlayerListener listener : mListeners) {
                        listener.onStateChange(playerState);
                    }
                }
            });
        }

        @JavascriptInterface
        public void sendVideoCurrentTime(String seconds) {
            final float second;
            try {
                // Text that is not a number is dropped, and no listener hears of it.
                second = Float.parseFloat(seconds);
            } catch (NumberFormatException e) {
                return;
            }
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AbstractVideoPlayerListener listener : mListeners) {
                        listener.onCurrentSecond(second);
                    }
                }
            });
        }

        @JavascriptInterface
        public void sendError(String error) {
            final PlayerConstants.PlayerError playerError = parseError(error);
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AbstractVideoPlayerListener listener : mListeners) {
                        listener.onError(playerError);
                    }
                }
            });
        }

        private PlayerConstants.PlayerState parseState(String state) {
            try {
                return PlayerConstants.PlayerState.valueOf(state);
            } catch (IllegalArgumentException | NullPointerException e) {
                return PlayerConstants.PlayerState.UNKNOWN;
            }
        }

        /**
         * Error codes as the player page gives them: 2, 5, 100, 101 and 150, plus 102 for a live
         * stream that went offline.
         */
        private PlayerConstants.PlayerError parseError(String error) {
            // equals is called on the literal, so a null code falls through to UNKNOWN.
            if ("2".equals(error)) {
                return PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST;
            } else if ("5".equals(error)) {
                return PlayerConstants.PlayerError.HTML_5_PLAYER;
            } else if ("100".equals(error)) {
                return PlayerConstants.PlayerError.VIDEO_NOT_FOUND;
            } else if ("101".equals(error) || "150".equals(error)) {
                return PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER;
            } else if ("102".equals(error)) {
                return PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE;
            }
            return PlayerConstants.PlayerError.UNKNOWN;
        }
    }
}
