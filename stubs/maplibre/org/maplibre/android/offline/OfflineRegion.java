// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * A region being kept for offline use. Nothing is fetched: while active, it counts the tiles that
 * its bounds and zoom range cover as done, one zoom level at a time on the main thread, and
 * reports each step to its observer until complete.
 */
public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    /** MapLibre's default limit on the tiles of all offline regions. */
    static final long TILE_COUNT_LIMIT = 6000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final long id;
    private final OfflineTilePyramidRegionDefinition definition;
    private OfflineRegionObserver observer;
    private int state = STATE_INACTIVE;
    private long completed;
    private int nextZoom;

    OfflineRegion(long id, OfflineTilePyramidRegionDefinition definition) {
        this.id = id;
        this.definition = definition;
        this.nextZoom = (int) Math.floor(definition.minZoom);
    }

    public long getId() {
        return id;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        boolean starting = state == STATE_ACTIVE && this.state != STATE_ACTIVE;
        this.state = state;
        if (starting) main.post(this::step);
    }

    private void step() {
        if (state != STATE_ACTIVE || observer == null) return;
        long required = definition.tileCount();
        if (required > TILE_COUNT_LIMIT) {
            state = STATE_INACTIVE;
            observer.mapboxTileCountLimitExceeded(TILE_COUNT_LIMIT);
            return;
        }
        completed += definition.tilesAt(nextZoom++);
        observer.onStatusChanged(new OfflineRegionStatus(completed, required));
        if (completed < required) main.post(this::step);
        else state = STATE_INACTIVE;
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }
}
