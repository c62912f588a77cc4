// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> position;
    }

    /** Keeps the current tilt, bearing and padding. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return map -> {
            CameraPosition current = map.getCameraPosition();
            return new CameraPosition(latLng, zoom, current.tilt, current.bearing, current.padding);
        };
    }
}
