package com.torvito.sdk.backend.model;

/**
 * Answer of the get_page and watched requests of an auto-redirect gig (Gson).
 */
public class AutoRedirectGigsResponse {

    /**
     * The field names must match the server's JSON keys for Gson to fill them.
     */
    public boolean success;
    public String gid;
    public int ts;
    public YoutubeVideoInfo page_info;
}
