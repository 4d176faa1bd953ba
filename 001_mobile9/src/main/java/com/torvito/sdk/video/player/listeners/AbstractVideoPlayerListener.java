package com.torvito.sdk.video.player.listeners;

import androidx.annotation.NonNull;

import com.torvito.sdk.video.player.PlayerConstants;

/**
 * Receives what the player page reports, on the main thread.
 */
public abstract class AbstractVideoPlayerListener {

    public abstract void onReady();

    public abstract void onStateChange(@NonNull PlayerConstants.PlayerState state);

    /**
     * The playback position in seconds, as reported by the page.
     */
    public abstract void onCurrentSecond(float second);

    public abstract void onError(@NonNull PlayerConstants.PlayerError error);
}
