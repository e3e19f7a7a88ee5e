// Stand-in for Google Maps' Marker: the real Maps SDK is not served here; a titled point that GoogleMap shows as a view.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/** A marker on a GoogleMap. Only GoogleMap makes these. */
public final class Marker {
    private final String title;
    private final Consumer<Marker> onShowInfoWindow;

    /**
     * Used by the stand-in GoogleMap (the real constructor is internal too): {@code onShowInfoWindow}
     * is how the map learns that this marker's info window is the one shown.
     */
    public Marker(MarkerOptions options, Consumer<Marker> onShowInfoWindow) {
        // The options' position is dropped, so unlike the Maps Marker there is no getPosition.
        this.title = options.getTitle();
        this.onShowInfoWindow = onShowInfoWindow;
    }

    public String getTitle() {
        return title;
    }

    /** Makes this the map's one marker with its info window shown (its view is marked selected). */
    public void showInfoWindow() {
        onShowInfoWindow.accept(this);
    }
}
