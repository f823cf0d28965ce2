// Stand-in for Google Maps (com.google.android.gms.maps): no map tiles; a plain placeholder view records markers and camera; members as the app calls them.
package com.google.android.gms.maps.model;

/** Makes marker icons. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
