package com.torvito.sdk.video.backend.model;

/**
 * Answer of the sdk_notice request (Gson). passive_video_interval is in seconds; coin is the coin
 * image url and vc the name of the virtual coin.
 */
public class NoticeResponse {

    public NoticeCredential credential;
    /**
     * A police notice makes the players fetch the police queue instead of single videos.
     */
    public boolean is_police;
    public int passive_video_interval;
    public String coin;
    public String vc;
}
