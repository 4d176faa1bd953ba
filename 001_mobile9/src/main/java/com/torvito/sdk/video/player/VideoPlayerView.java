package com.torvito.sdk.video.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.torvito.sdk.video.player.listeners.VideoPlayerInitListener;
import com.torvito.sdk.video.utils.Utils;

/**
 * Holds the player WebView with a custom UI on top of it. Observing the host's lifecycle lets it
 * release the WebView when the host is destroyed.
 */
public class VideoPlayerView extends FrameLayout implements LifecycleObserver {

    public VideoPlayer mPlayer;
    public BroadcastReceiver mNetworkReceiver;

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The player is added first and fills the frame, so views added later by
        // inflateCustomPlayerUI draw above it.
        mPlayer = new VideoPlayer(context);
        addView(mPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the player up and hands it to the listener. With handleNetworkEvents, a page that failed
     * to load is loaded again once the device is back online.
     */
    public void initialize(@NonNull VideoPlayerInitListener listener, boolean handleNetworkEvents) {
        // The null check keeps repeated initialize calls from registering a second receiver.
        // Release unregisters it and clears the field, so initializing again afterwards registers
        // a new one.
        if (handleNetworkEvents && mNetworkReceiver == null) {
            mNetworkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Connectivity broadcasts come on every network change, so the page is
                    // reloaded only after a failed load and only while a network is connected. It
                    // reloads with the player's stored mUrl and mHtml.
                    if (mPlayer.mLoadFailed && Utils.isOnline(context)) {
                        mPlayer.loadPlayer(mPlayer.mUrl, mPlayer.mHtml);
                    }
                }
            };
            getContext().registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The listener receives the player only after the player has been initialized.
        mPlayer.initialize();
        listener.onInitSuccess(mPlayer);
    }

    /**
     * Inflates the layout over the player and returns it.
     */
    public View inflateCustomPlayerUI(@LayoutRes int layoutId) {
        View customPlayerUI = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(customPlayerUI);
        return customPlayerUI;
    }

    public void initPlayer(String url, String html) {
        mPlayer.loadPlayer(url, html);
    }

    public void refreshPlayer() {
        mPlayer.refresh();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the guard.
        if (mNetworkReceiver != null) {
            getContext().unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        // Pending main-thread callbacks are dropped first, so none of them runs against the
        // destroyed player.
        mPlayer.mMainThreadHandler.removeCallbacksAndMessages(null);
        // The WebView is detached from the hierarchy before destroy is called on it.
        removeView(mPlayer);
        mPlayer.destroy();
    }
}
