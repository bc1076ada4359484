// Plain stand-in for the Maps SDK's Marker (draws nothing to scale).
package com.google.android.gms.maps.model;

import android.widget.TextView;

import java.util.Locale;

/** A marker owns one text row in the map's list and re-renders it on every change. */
public class Marker {
    private final TextView row;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float rotation;
    private boolean flat;

    /** Called by GoogleMap.addMarker, which also supplies the info window behaviour. */
    public Marker(MarkerOptions options, TextView row) {
        this.row = row;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.rotation = options.rotation;
        this.flat = options.flat;
        setPosition(options.position);
    }

    public LatLng getPosition() {
        return position;
    }

    public float getRotation() {
        return rotation;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("Marcador sem posição");
        }
        this.position = position;
        render();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        render();
    }

    public void setTitle(String title) {
        this.title = title;
        render();
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        render();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        render();
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
        render();
    }

    /** Overridden by the map that created this marker; a marker on its own has nowhere to show it. */
    public void showInfoWindow() {
    }

    /**
     * Only the title, snippet and position reach the row. Icon, rotation and flat are stored but
     * not shown, whereas the Maps SDK draws them.
     */
    private void render() {
        StringBuilder text = new StringBuilder();
        if (title != null) {
            text.append(title).append('\n');
        }
        if (snippet != null) {
            text.append(snippet).append('\n');
        }
        text.append(String.format(Locale.ROOT, "%.5f, %.5f", position.latitude, position.longitude));
        row.setText(text);
    }
}
