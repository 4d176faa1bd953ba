package com.torvito.sdk.video.backend.model;

/**
 * Answer of the video requests (get, watched, report, skip), read with Gson. coins_converted is
 * the reward of the video, shown with coin_dp decimals.
 */
public class EmbedGigsResponse {

    public boolean success;
    /**
     * The double player tracks this so that its two players get different videos.
     */
    public String gid;
    public int ts;
    public String video_type;
    public String video_html;
    public boolean enable_touch;
    public boolean continuous;
    public double coins_converted;
    public int coin_dp;
    public YoutubeVideoInfo video_info;
}
