// Stand-in for Google Play services location (com.google.android.gms.location): locations come from Android's LocationManager (GPS, then network); members as the app calls them.
package com.google.android.gms.location;

/** Status codes of a location settings check. */
public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
