package com.torvito.sdk.video.player.listeners;

import androidx.annotation.NonNull;

import com.torvito.sdk.video.player.VideoPlayer;

/**
 * Receives the player from VideoPlayerView.initialize once it has been initialized.
 */
public interface VideoPlayerInitListener {

    void onInitSuccess(@NonNull VideoPlayer player);
}
