// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android;

import android.content.Context;

/** The library's process-wide instance, which the app starts before any map. */
public final class MapLibre {
    private static MapLibre instance;

    private MapLibre() {
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }
}
