// Stand-in for Google Play services location (com.google.android.gms.location): locations come from Android's LocationManager (GPS, then network); members as the app calls them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** Reads the device's last known location and whether any location provider is on. */
final class DeviceLocation {
    private DeviceLocation() {
    }

    /** The last GPS fix, else the last network fix, else null (also without permission). */
    static Location lastKnown(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or no such provider on this device
            }
        }
        return null;
    }

    static boolean anyProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // no such provider
            }
        }
        return false;
    }
}
