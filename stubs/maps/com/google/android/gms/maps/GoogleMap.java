// Plain stand-in for the Maps SDK's GoogleMap (draws nothing to scale).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/** Lists what is drawn as rows of its fragment's view: one per marker, one per polyline. */
public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private LinearLayout list;
    private InfoWindowAdapter infoWindowAdapter;
    private View openInfoWindow;
    private boolean trafficEnabled;
    private float maxZoom = Float.MAX_VALUE;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();

    GoogleMap() {
    }

    void attach(LinearLayout newList) {
        list = newList;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView row = new TextView(list.getContext());
        Marker marker = new Marker(options, row) {
            @Override
            public void showInfoWindow() {
                GoogleMap.this.showInfoWindow(this, row);
            }
        };
        list.addView(row);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        TextView row = new TextView(list.getContext());
        row.setText("Rota: " + options.getPoints().size() + " pontos");
        list.addView(row);
        return new Polyline(options);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            // Runs on the next main-looper pass whatever is drawn, whereas the Maps SDK waits
            // until the map has finished rendering.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setTrafficEnabled(boolean enabled) {
        this.trafficEnabled = enabled;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoom = maxZoomPreference;
        moveCamera(camera);
    }

    public void animateCamera(CameraUpdate update) {
        // Applied at once with no animation, unlike the Maps SDK, where the camera moves there
        // over time and getCameraPosition shows intermediate positions.
        moveCamera(update.applyTo(camera));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    private void moveCamera(CameraPosition position) {
        if (position.zoom > maxZoom) {
            position = new CameraPosition.Builder().target(position.target).zoom(maxZoom)
                    .tilt(position.tilt).bearing(position.bearing).build();
        }
        camera = position;
    }

    /** Opens the single info window right below the marker's row, closing any other; no view, no window. */
    private void showInfoWindow(Marker marker, TextView row) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (openInfoWindow != null) {
            list.removeView(openInfoWindow);
            openInfoWindow = null;
        }
        // With no adapter, or both adapter views null, no window opens in this stub; the Maps SDK
        // then shows its default window with the title and snippet.
        if (window == null) {
            return;
        }
        list.addView(window, list.indexOfChild(row) + 1);
        openInfoWindow = window;
    }
}
