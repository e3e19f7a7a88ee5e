// Stand-in for Google Maps' GoogleMap: the real Maps SDK is not served here; keeps markers and the camera,
// and shows each marker as a clickable TextView (text and content description = its title) in the map's view.
package com.google.android.gms.maps;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The map of a SupportMapFragment, handed out through OnMapReadyCallback. */
public class GoogleMap {
    /** Told when a marker is clicked; returning false also shows the marker's info window. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final Map<Marker, TextView> markerViews = new HashMap<>();
    private ViewGroup container;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private OnMarkerClickListener markerClickListener;
    private Marker infoWindowMarker;

    GoogleMap() {
    }

    /** Draws the markers into {@code container}, the view of the owning fragment. */
    void attach(ViewGroup container) {
        this.container = container;
        markerViews.clear();
        for (Marker marker : markers) {
            addMarkerView(marker);
        }
    }

    /** The fragment's view is gone; markers are kept for its next view. */
    void detach() {
        container = null;
        markerViews.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::showInfoWindow);
        markers.add(marker);
        if (container != null) {
            addMarkerView(marker);
        }
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = CameraPosition.fromLatLngZoom(update.target, update.zoom);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    private void addMarkerView(Marker marker) {
        TextView view = new TextView(container.getContext());
        view.setText(marker.getTitle());
        view.setContentDescription(marker.getTitle());
        view.setPadding(24, 16, 24, 16);
        view.setClickable(true);
        view.setOnClickListener(v -> onMarkerViewClicked(marker));
        markStyle(view, marker == infoWindowMarker);
        markerViews.put(marker, view);
        container.addView(view);
    }

    private void onMarkerViewClicked(Marker marker) {
        // Falls back to showing the info window only; when the listener returns false, the Maps
        // SDK also moves the camera to center the marker.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    private void showInfoWindow(Marker shown) {
        infoWindowMarker = shown;
        for (Map.Entry<Marker, TextView> entry : markerViews.entrySet()) {
            markStyle(entry.getValue(), entry.getKey() == shown);
        }
    }

    private static void markStyle(TextView view, boolean infoWindowShown) {
        view.setSelected(infoWindowShown);
        view.setTypeface(null, infoWindowShown ? Typeface.BOLD : Typeface.NORMAL);
    }
}
