// Stand-in for Google Play services location (com.google.android.gms.location): locations come from Android's LocationManager (GPS, then network); members as the app calls them.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/** The last known location through a GoogleApiClient. */
public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    /** The device's last known location, or null when there is none, no permission, or no client. */
    public Location getLastLocation(GoogleApiClient client) {
        if (client == null) {
            return null;
        }
        return DeviceLocation.lastKnown(client.getContext());
    }
}
