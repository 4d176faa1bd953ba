/*
 * Stand-in for the OneSignal push SDK's OSSubscriptionState (a push service, not rebuilt here): the user's
 * subscription switch (OneSignal.setSubscription). Only the member the app calls.
 */
package com.onesignal;

public class OSSubscriptionState {
    private final boolean userSubscriptionSetting;

    OSSubscriptionState(boolean userSubscriptionSetting) {
        this.userSubscriptionSetting = userSubscriptionSetting;
    }

    public boolean getUserSubscriptionSetting() {
        return userSubscriptionSetting;
    }
}
