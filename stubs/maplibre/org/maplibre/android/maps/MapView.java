// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A real view that holds one map. It draws nothing of its own (there is no renderer) and answers
 * getMapAsync on the main thread until it is destroyed.
 */
public class MapView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MapLibreMap map = new MapLibreMap(this);
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        main.post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }
}
