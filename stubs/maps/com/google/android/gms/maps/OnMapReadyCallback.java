// Plain stand-in for the Maps SDK's OnMapReadyCallback (draws nothing to scale).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
