package com.torvito.sdk.backend.model;

/**
 * Answer of the sdk_notice request (Gson).
 */
public class NoticeResponse {

    public Credential credential;
    public boolean is_police;
    public Enable enable;
    /**
     * Gson leaves fields whose keys are absent as null or false.
     */
    public String[] force_notification_screenshot;

    public static class Credential {
        public boolean success;
        public String app_key;
        public String msg;
    }

    public static class Enable {
        public boolean enable_gigs;
    }
}
