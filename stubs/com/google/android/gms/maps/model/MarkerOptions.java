// Stand-in for Google Maps' MarkerOptions: the real Maps SDK is not served here; the position and title of a new marker.
package com.google.android.gms.maps.model;

/** Describes a marker for GoogleMap.addMarker. */
public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        // Never read back in this stub; the Maps MarkerOptions has getPosition for it.
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
