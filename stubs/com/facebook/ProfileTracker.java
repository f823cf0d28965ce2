// Stand-in for the Facebook Android SDK (com.facebook): sign-in never succeeds here; members as the app calls them.
package com.facebook;

/** Told when the current profile changes; the profile never changes here. */
public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    /**
     * Empty here; the SDK stops listening for profile changes.
     */
    public void stopTracking() {
    }
}
