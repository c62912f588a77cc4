// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.view.View;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

/**
 * Screen pixels of a place under the map's camera: Web Mercator with 512-unit tiles, turned by the
 * camera's bearing about the centre of the padded view. The view is drawn flat (tilt is ignored).
 */
public final class Projection {
    private final MapLibreMap map;
    private final View view;

    Projection(MapLibreMap map, View view) {
        this.map = map;
        this.view = view;
    }

    public PointF toScreenLocation(LatLng place) {
        CameraPosition camera = map.getCameraPosition();
        double[] pad = camera.padding;
        return place(camera, place, 512 * view.getResources().getDisplayMetrics().density,
                pad[0] + (view.getWidth() - pad[0] - pad[2]) / 2, pad[1] + (view.getHeight() - pad[1] - pad[3]) / 2);
    }

    /**
     * The stand-in's one projection, also used by its snapshots: the place's Web Mercator offset
     * from the camera's target, for a world tileSize wide at zoom 0, turned by the camera's
     * bearing about the given centre.
     */
    public static PointF place(CameraPosition camera, LatLng place, double tileSize, double centreX, double centreY) {
        double world = tileSize * Math.pow(2, camera.zoom);
        double dx = (x(place) - x(camera.target)) * world;
        double dy = (y(place) - y(camera.target)) * world;
        double turn = Math.toRadians(camera.bearing);
        return new PointF((float) (centreX + dx * Math.cos(turn) + dy * Math.sin(turn)),
                (float) (centreY + dy * Math.cos(turn) - dx * Math.sin(turn)));
    }

    private static double x(LatLng place) {
        return (place.getLongitude() + 180) / 360;
    }

    private static double y(LatLng place) {
        double phi = Math.toRadians(place.getLatitude());
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
    }
}
