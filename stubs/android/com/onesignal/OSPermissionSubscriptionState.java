/*
 * Stand-in for the OneSignal push SDK's OSPermissionSubscriptionState (a push service, not rebuilt here):
 * the device's subscription state as OneSignal.getPermissionSubscriptionState() reads it. Only the member
 * the app calls.
 */
package com.onesignal;

public class OSPermissionSubscriptionState {
    private final OSSubscriptionState subscriptionStatus;

    OSPermissionSubscriptionState(OSSubscriptionState subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public OSSubscriptionState getSubscriptionStatus() {
        return subscriptionStatus;
    }
}
