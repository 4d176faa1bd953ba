package com.torvito.sdk.video.backend.model;

/**
 * The video of a gig: its id for the player, the page url and the original url (ourl) to open,
 * the minimum watch time and the time to wait for playback before an error is reported, both in
 * seconds.
 */
public class YoutubeVideoInfo {

    public String id;
    public String url;
    public String ourl;
    /**
     * Both times are whole seconds. Gson leaves them 0 when the answer omits them.
     */
    public int min_watch_time;
    public int max_error_time;
}
