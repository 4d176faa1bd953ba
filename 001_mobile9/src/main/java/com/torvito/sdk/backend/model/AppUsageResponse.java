package com.torvito.sdk.backend.model;

/**
 * App usage figures handed to the offerwall page as JSON.
 */
public class AppUsageResponse {

    /**
     * The field names become the JSON keys the page reads.
     */
    public boolean enabled;
    public long appUsageTime;
    public long appInstalledTime;
}
