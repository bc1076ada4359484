// Plain stand-in for the Maps SDK's CameraUpdateFactory (draws nothing to scale).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, null);
    }

    /** Centres the camera on the bounds; the zoom is kept and the padding is not used. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // The Maps SDK instead zooms so the bounds fit inside the padding.
        return new CameraUpdate(null, bounds.getCenter());
    }
}
