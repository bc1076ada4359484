// Plain stand-in for the Maps SDK's Polyline (draws nothing to scale).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    /** Called by GoogleMap.addPolyline; keeps its own copy of the points. */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.getPoints());
    }
}
