// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Creates offline regions, answering on the main thread. */
public class OfflineManager {
    private static OfflineManager instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private long nextId = 1;

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) instance = new OfflineManager();
        return instance;
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata,
                                    CreateOfflineRegionCallback callback) {
        main.post(() -> {
            if (!(definition instanceof OfflineTilePyramidRegionDefinition)) {
                callback.onError("Unsupported offline region definition");
                return;
            }
            callback.onCreate(new OfflineRegion(nextId++, (OfflineTilePyramidRegionDefinition) definition));
        });
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
