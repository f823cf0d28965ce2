// Stand-in for Google Play services location (com.google.android.gms.location): locations come from Android's LocationManager (GPS, then network); members as the app calls them.
package com.google.android.gms.location;

import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Checks that location is switched on: SUCCESS when the GPS or network provider is enabled,
 * otherwise RESOLUTION_REQUIRED, resolved by the system's location settings screen.
 */
public final class SettingsApi {
    SettingsApi() {
    }

    /**
     * The request is ignored here, so any enabled GPS or network provider passes; Play services
     * checks the settings against the priorities of the given requests.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Status status;
        if (DeviceLocation.anyProviderEnabled(client.getContext())) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else {
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
