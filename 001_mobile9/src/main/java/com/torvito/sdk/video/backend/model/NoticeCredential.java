package com.torvito.sdk.video.backend.model;

public class NoticeCredential {

    /**
     * NoticeApi caches the notice only when this is true.
     */
    public boolean success;
    public String app_key;
}
