// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

/** A change of camera, which gives the map's new position from its current one. */
public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap maplibreMap);
}
