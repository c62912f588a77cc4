// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

/** One map: its camera and its style. A style loads on the main thread, as MapLibre's does. */
public final class MapLibreMap {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private CameraPosition camera = new CameraPosition.Builder()
            .target(new LatLng(0, 0)).padding(0, 0, 0, 0).build();

    MapLibreMap(MapView view) {
        projection = new Projection(this, view);
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style style = builder.build();
        main.post(() -> callback.onStyleLoaded(style));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setCameraPosition(CameraPosition position) {
        camera = withPadding(position, camera.padding);
    }

    public void moveCamera(CameraUpdate update) {
        setCameraPosition(update.getCameraPosition(this));
    }

    /** No frames are drawn, so an eased move ends where it would after the duration. */
    public void easeCamera(CameraUpdate update, int durationMs, boolean easingInterpolator) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        camera = withPadding(camera, new double[] {left, top, right, bottom});
    }

    private static CameraPosition withPadding(CameraPosition position, double[] fallback) {
        double[] padding = position.padding != null ? position.padding : fallback;
        return new CameraPosition.Builder().target(position.target).zoom(position.zoom)
                .tilt(position.tilt).bearing(position.bearing)
                .padding(padding[0], padding[1], padding[2], padding[3]).build();
    }
}
