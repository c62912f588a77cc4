// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.Style;

/**
 * Takes a still image of the map. With no renderer the image is the map's plain background, of
 * the requested size; its projection is the camera's.
 */
public class MapSnapshotter {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Options options;

    public MapSnapshotter(Context context, Options options) {
        this.options = options;
    }

    public void start(SnapshotReadyCallback callback, ErrorHandler errorHandler) {
        main.post(() -> {
            if (options.width <= 0 || options.height <= 0 || options.camera == null) {
                errorHandler.onError("Snapshot needs a size and a camera");
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(0xE8, 0xE4, 0xDC));
            callback.onSnapshotReady(new MapSnapshot(bitmap, options.camera));
        });
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(MapSnapshot snapshot);
    }

    public interface ErrorHandler {
        void onError(String error);
    }

    public static class Options {
        private final int width;
        private final int height;
        private CameraPosition camera;

        public Options(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Options withStyleBuilder(Style.Builder builder) {
            return this;
        }

        public Options withLogo(boolean logo) {
            return this;
        }

        public Options withCameraPosition(CameraPosition cameraPosition) {
            this.camera = cameraPosition;
            return this;
        }
    }
}
