package com.torvito.sdk.backend.model;

/**
 * The page (or video) a gig sends the user to, and how long it must be watched, in seconds.
 */
public class YoutubeVideoInfo {

    public String url;
    /**
     * Gson leaves this 0 when the key is absent.
     */
    public int min_watch_time;
}
