/*
 * Stand-in for the OneSignal push SDK's OSNotification (a push service, not rebuilt here): the notification
 * handed to the opened handler. Only the field the app reads.
 */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
