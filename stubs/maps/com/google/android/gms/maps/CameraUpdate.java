// Plain stand-in for the Maps SDK's CameraUpdate (draws nothing to scale).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Either a whole camera position, or only a new target that keeps zoom, tilt and bearing. */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;

    CameraUpdate(CameraPosition position, LatLng target) {
        this.position = position;
        this.target = target;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition.Builder().target(target).zoom(current.zoom)
                .tilt(current.tilt).bearing(current.bearing).build();
    }
}
