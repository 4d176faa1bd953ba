/*
 * Stand-in for the OneSignal push SDK's OSNotificationOpenResult (a push service, not rebuilt here): what
 * the opened handler receives. Only the field the app reads.
 */
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
