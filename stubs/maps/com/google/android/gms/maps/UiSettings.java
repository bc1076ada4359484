// Plain stand-in for the Maps SDK's UiSettings (draws nothing to scale).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    /**
     * Only stored in this stub; the Maps SDK shows or hides its zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }
}
