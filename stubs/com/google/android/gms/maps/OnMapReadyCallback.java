// Stand-in for Google Maps' OnMapReadyCallback: the real Maps SDK is not served here.
package com.google.android.gms.maps;

/** Told once when a SupportMapFragment's map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
