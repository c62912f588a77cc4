// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.snapshotter;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.Projection;

/** A still image of the map and the camera it was taken from. */
public class MapSnapshot {
    /** MapLibre's world is 512 pixels wide at zoom 0. */
    private static final double TILE_SIZE = 512;
    private final Bitmap bitmap;
    private final CameraPosition camera;

    MapSnapshot(Bitmap bitmap, CameraPosition camera) {
        this.bitmap = bitmap;
        this.camera = camera;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Web Mercator from the camera's target at the image centre, turned by its bearing. */
    public PointF pixelForLatLng(LatLng latLng) {
        return Projection.place(camera, latLng, TILE_SIZE, bitmap.getWidth() / 2.0, bitmap.getHeight() / 2.0);
    }
}
