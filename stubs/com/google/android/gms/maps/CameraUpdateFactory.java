// Stand-in for Google Maps' CameraUpdateFactory: the real Maps SDK is not served here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Makes CameraUpdates. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** A move that centres the camera on {@code latLng} at {@code zoom}. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
