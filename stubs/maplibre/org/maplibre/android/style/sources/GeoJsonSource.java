// Stand-in for MapLibre's native renderer (stubs/maplibre), which cannot load on a JVM: the members
// that the app calls, with MapLibre's names and signatures, keeping what a caller can observe.
package org.maplibre.android.style.sources;

import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/** A GeoJSON source, which keeps the GeoJSON last set. */
public class GeoJsonSource extends Source {
    private String geoJson;

    public GeoJsonSource(String id, Feature feature) {
        super(id);
        setGeoJson(feature);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public void setGeoJson(Feature feature) {
        geoJson = feature.toJson();
    }

    public void setGeoJson(FeatureCollection features) {
        geoJson = features.toJson();
    }

    @Override
    public String toString() {
        return "GeoJsonSource[" + getId() + "] " + geoJson;
    }
}
