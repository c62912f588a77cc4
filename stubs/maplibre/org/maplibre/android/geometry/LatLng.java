// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.geometry;

/** A position in degrees. */
public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

}
