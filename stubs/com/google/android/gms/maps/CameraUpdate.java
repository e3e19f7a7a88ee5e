// Stand-in for Google Maps' CameraUpdate: the real Maps SDK is not served here; holds the target and zoom to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move, made by CameraUpdateFactory and applied by GoogleMap.moveCamera. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
