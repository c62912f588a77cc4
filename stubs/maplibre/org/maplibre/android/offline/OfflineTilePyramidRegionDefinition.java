// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

/** The tiles of a style inside a box, from one zoom level to another. */
public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {
    final String styleUrl;
    final LatLngBounds bounds;
    final double minZoom;
    final double maxZoom;
    final float pixelRatio;

    public OfflineTilePyramidRegionDefinition(String styleUrl, LatLngBounds bounds, double minZoom,
                                              double maxZoom, float pixelRatio) {
        this.styleUrl = styleUrl;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    /** The number of tiles the box covers at each zoom level, from minZoom up to maxZoom. */
    long tileCount() {
        long count = 0;
        for (int zoom = (int) Math.floor(minZoom); zoom <= (int) Math.floor(maxZoom); zoom++) {
            count += tilesAt(zoom);
        }
        return count;
    }

    long tilesAt(int zoom) {
        long columns = tileX(bounds.getLonEast(), zoom) - tileX(bounds.getLonWest(), zoom) + 1;
        long rows = tileY(bounds.getLatSouth(), zoom) - tileY(bounds.getLatNorth(), zoom) + 1;
        return columns * rows;
    }

    private static long tileX(double longitude, int zoom) {
        long tiles = 1L << zoom;
        return Math.min(tiles - 1, (long) Math.floor((longitude + 180) / 360 * tiles));
    }

    private static long tileY(double latitude, int zoom) {
        long tiles = 1L << zoom;
        double radians = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        double y = (1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2;
        return Math.min(tiles - 1, (long) Math.floor(y * tiles));
    }
}
