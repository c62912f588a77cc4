// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.snapshotter;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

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
        double scale = TILE_SIZE * Math.pow(2, camera.zoom);
        double dx = (mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * scale;
        double dy = (mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * scale;
        double angle = Math.toRadians(-camera.bearing);
        double x = dx * Math.cos(angle) - dy * Math.sin(angle);
        double y = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new PointF((float) (bitmap.getWidth() / 2.0 + x), (float) (bitmap.getHeight() / 2.0 + y));
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
