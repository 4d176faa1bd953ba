/*
 * Stand-in for the OneSignal push SDK's OSNotificationReceivedResult (a push service, not rebuilt here):
 * what NotificationExtenderService.onNotificationProcessing receives. Only the field the app reads.
 */
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
