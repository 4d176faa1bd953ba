package com.torvito.sdk.video.player;

/**
 * States and errors that the player page reports through the bridge. The page sends a state by
 * its name and an error by its numeric code.
 */
public class PlayerConstants {

    /**
     * States are matched by exact, case-sensitive name. An unknown or missing name becomes
     * UNKNOWN.
     */
    public enum PlayerState {
        UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED, OFFLINE, VIDEOSTART
    }

    public enum PlayerError {
        UNKNOWN, INVALID_PARAMETER_IN_REQUEST, HTML_5_PLAYER, VIDEO_NOT_FOUND, VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER, ERROR_VIDEO_LIVE_OFFLINE
    }
}
