/*
 * Builds a list of destination candidates for a text query by asking several geocoding services in
 * turn and merging their hits. search reads endpoints and credentials from a bundled JSON asset
 * and calls each service through the shared http helper. It passes every hit to add, which drops
 * unusable or repeated entries using one seen-key set shared across all providers. A later service
 * is asked only while the running count stays below a threshold: 5 for the Mapbox search box, and
 * 3 for Mapbox geocoding and Nominatim. If an origin is given, the final list is sorted by
 * great-circle distance from it.
 */
package za.co.calvetra.app;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Destination search: Google Places first, then Mapbox, then Nominatim. */
final class PlacesSearch {
    private static final String TAG = "GuardRoutePlaces";
    private PlacesSearch() {}

    /**
     * One merged hit with coordinates in degrees. add always supplies a non-empty name and a
     * non-null address.
     */
    static final class Result {
        final String name, address, category;
        final double lat, lng;
        Result(String name, String address, String category, double lat, double lng) {
            // A null category becomes "", so callers can read every field without null checks.
            this.name = name; this.address = address; this.category = category == null ? "" : category;
            this.lat = lat; this.lng = lng;
        }
    }

    /**
     * Reads the whole asset into one string, joining lines without separators, which JSON
     * tolerates. A missing asset or bad JSON is logged and yields an empty object, so every
     * optString lookup in search falls back to its default.
     */
    static JSONObject config(Context context) {
        try (InputStream in = context.getAssets().open("public/config.json");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder s = new StringBuilder(); String line;
            while ((line = r.readLine()) != null) s.append(line);
            return new JSONObject(s.toString());
        } catch (Exception e) { Log.w(TAG, "config unavailable", e); return new JSONObject(); }
    }

    /**
     * Returns the response body on a 2xx status and "" on any other status or exception, so
     * callers treat "" as "no result". Each entry of headers is a name/value pair and needs at
     * least two elements.
     */
    private static String http(String url, String method, String body, String[][] headers) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(8000);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", "GuardRouteFleet/1.0");
            if (headers != null) for (String[] h : headers) c.setRequestProperty(h[0], h[1]);
            if (body != null) {
                c.setDoOutput(true);
                // The body must be written before getResponseCode, which sends the request.
                try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = c.getResponseCode();
            // Non-2xx replies are read from the error stream so their text can be logged. That
            // stream can be null, which the check below handles.
            InputStream in = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream();
            StringBuilder s = new StringBuilder();
            if (in != null) try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line; while ((line = r.readLine()) != null) s.append(line);
            }
            if (status < 200 || status >= 300) {
                // Everything from the first '?' is cut, so tokens passed in the query string, such
                // as the Mapbox access_token, stay out of the log. The body is truncated to 160
                // characters.
                Log.w(TAG, "HTTP " + status + " from " + url.replaceAll("[?].*", "") + " "
                    + s.substring(0, Math.min(160, s.length())));
                return "";
            }
            return s.toString();
        } catch (Exception e) { Log.w(TAG, "request failed " + url.replaceAll("[?].*", ""), e); return ""; }
        finally { if (c != null) c.disconnect(); }
    }

    /**
     * Haversine distance in meters on a sphere of radius 6371000 m, with a as {lat, lng}. For
     * example, points one degree of latitude apart give about 111195 m.
     */
    static double meters(double[] a, double lat, double lng) {
        double R = 6371000, dLat = Math.toRadians(lat - a[0]), dLng = Math.toRadians(lng - a[1]);
        double x = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(lat)) *
            Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return R * 2 * Math.atan2(Math.sqrt(x), Math.sqrt(1 - x));
    }

    /**
     * Rejects hits with NaN coordinates or an empty name. The dedup key is the lowercased name
     * plus coordinates rounded to thousandths of a degree. For example, "Mall" at -26.1234,
     * 28.0456 gives "mall|-26123|28046". A later "MALL" at -26.12338 yields the same key and is
     * dropped, so the first provider's entry wins.
     */
    private static void add(List<Result> out, Set<String> seen, String name, String address, String category, double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng) || name == null || name.isEmpty()) return;
        String k = name.toLowerCase(Locale.ROOT) + "|" + Math.round(lat * 1000) + "|" + Math.round(lng * 1000);
        if (seen.add(k)) out.add(new Result(name, address == null ? "" : address, category, lat, lng));
    }

    /**
     * POSTs a Places text search and returns how many new hits survived dedup, or -1 on an empty
     * response or exception. A valid reply with zero places returns 0, not -1.
     */
    private static int google(String base, String key, boolean iosRestricted, String query, double[] origin, List<Result> out, Set<String> seen) {
        try {
            JSONObject body = new JSONObject();
            body.put("textQuery", query); body.put("regionCode", "ZA"); body.put("maxResultCount", 20);
            if (origin != null) {
                JSONObject center = new JSONObject().put("latitude", origin[0]).put("longitude", origin[1]);
                // With an origin, results are biased to a 50 km circle around it and ranked by
                // distance.
                body.put("locationBias", new JSONObject().put("circle", new JSONObject().put("center", center).put("radius", 50000.0)));
                body.put("rankPreference", "DISTANCE");
            }
            // The field mask limits the reply to the four fields read below. The iOS-restricted
            // key also sends the app's bundle identifier.
            String[][] h = iosRestricted
                ? new String[][]{{"Content-Type","application/json"},{"X-Goog-Api-Key", key},{"X-Goog-FieldMask","places.displayName,places.formattedAddress,places.location,places.primaryTypeDisplayName"},{"X-Ios-Bundle-Identifier","za.co.calvetra.app"}}
                : new String[][]{{"Content-Type","application/json"},{"X-Goog-Api-Key", key},{"X-Goog-FieldMask","places.displayName,places.formattedAddress,places.location,places.primaryTypeDisplayName"}};
            String resp = http(base + "/v1/places:searchText", "POST", body.toString(), h);
            if (resp.isEmpty()) return -1;
            JSONArray places = new JSONObject(resp).optJSONArray("places");
            int before = out.size();
            for (int i = 0; places != null && i < places.length(); i++) {
                // Places without a location are skipped. A missing latitude or longitude becomes
                // NaN, which add rejects.
                JSONObject p = places.optJSONObject(i), loc = p == null ? null : p.optJSONObject("location");
                if (loc == null) continue;
                JSONObject name = p.optJSONObject("displayName"), category = p.optJSONObject("primaryTypeDisplayName");
                add(out, seen, name == null ? "" : name.optString("text", ""), p.optString("formattedAddress", ""),
                    category == null ? "" : category.optString("text", ""), loc.optDouble("latitude", Double.NaN), loc.optDouble("longitude", Double.NaN));
            }
            return out.size() - before;
        } catch (Exception e) { Log.w(TAG, "google places failed", e); return -1; }
    }

    /**
     * Never throws. An exception partway through keeps whatever was already gathered, which is
     * still sorted and returned.
     */
    static List<Result> search(Context context, String query, double[] origin) {
        List<Result> out = new ArrayList<>(); Set<String> seen = new HashSet<>();
        try {
            JSONObject config = config(context);
            String iosKey = config.optString("googleKeyIos", "");
            String androidKey = config.optString("googleKey", "");
            // Each provider's base address can be set, for example to a stand-in on this machine.
            String googleBase = config.optString("googlePlacesUrl", "https://places.googleapis.com");
            String mapboxBase = config.optString("mapboxUrl", "https://api.mapbox.com");
            String nominatimBase = config.optString("nominatimUrl", "https://nominatim.openstreetmap.org");
            // If no iOS key is configured, primary starts at -1, so the Android key is tried on
            // its own.
            int primary = iosKey.isEmpty() ? -1 : google(googleBase, iosKey, true, query, origin, out, seen);
            // The Android key is tried only when the first call failed, not when it succeeded with
            // 0 hits. It is skipped when identical to the iOS key, since that would repeat the
            // same request.
            if (primary < 0 && !androidKey.isEmpty() && !androidKey.equals(iosKey))
                primary = google(googleBase, androidKey, false, query, origin, out, seen);
            Log.i(TAG, "google places results=" + primary);

            // URLEncoder encodes spaces as "+", which are replaced with %20 because the geocoding
            // request puts the query in the path. For example, "Sandton City" becomes
            // "Sandton%20City".
            String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8.name()).replace("+", "%20");
            // Mapbox expects longitude before latitude here.
            String prox = origin == null ? "" : "&proximity=" + origin[1] + "," + origin[0];
            // An empty token, or five or more hits already gathered, skips both Mapbox calls.
            String mapbox = out.size() >= 5 ? "" : config.optString("mapboxToken", "");
            if (!mapbox.isEmpty()) {
                String key = URLEncoder.encode(mapbox, StandardCharsets.UTF_8.name());
                String resp = http(mapboxBase + "/search/searchbox/v1/forward?q=" + encoded +
                    "&access_token=" + key + "&country=za&language=en&limit=10" + prox, "GET", null, null);
                if (!resp.isEmpty()) {
                    JSONArray features = new JSONObject(resp).optJSONArray("features");
                    for (int i = 0; features != null && i < features.length(); i++) {
                        JSONObject f = features.optJSONObject(i), p = f == null ? null : f.optJSONObject("properties"),
                            g = f == null ? null : f.optJSONObject("geometry");
                        JSONArray coord = g == null ? null : g.optJSONArray("coordinates");
                        if (p == null || coord == null || coord.length() < 2) continue;
                        String address = p.optString("full_address", ""); if (address.isEmpty()) address = p.optString("place_formatted", "");
                        // GeoJSON coordinates are [lng, lat], hence index 1 is used for latitude.
                        // The name falls back from name to name_preferred to "Destination".
                        add(out, seen, p.optString("name", p.optString("name_preferred", "Destination")), address,
                            "", coord.optDouble(1, Double.NaN), coord.optDouble(0, Double.NaN));
                    }
                }
                // The geocoding call runs only if the search box left fewer than 3 hits. It reuses
                // the encoded token.
                String geocode = out.size() >= 3 ? "" : http(mapboxBase + "/geocoding/v5/mapbox.places/" + encoded +
                    ".json?access_token=" + key + "&country=za&language=en&limit=8&types=address,poi,place,locality,neighborhood" + prox, "GET", null, null);
                if (!geocode.isEmpty()) {
                    JSONArray features = new JSONObject(geocode).optJSONArray("features");
                    for (int i = 0; features != null && i < features.length(); i++) {
                        JSONObject f = features.optJSONObject(i); JSONArray c = f == null ? null : f.optJSONArray("center");
                        if (c == null || c.length() < 2) continue;
                        String name = f.optString("place_name", query);
                        // The short text becomes the name and the full place_name the address.
                        // Both fall back to the query.
                        add(out, seen, f.optString("text", name), name, "", c.optDouble(1, Double.NaN), c.optDouble(0, Double.NaN));
                    }
                }
            }
            // Needs no credential and runs whenever fewer than 3 hits exist, even when Mapbox is
            // not configured.
            if (out.size() < 3) {
                String nominatim = http(nominatimBase + "/search?format=jsonv2&limit=8&countrycodes=za&q=" + encoded, "GET", null, null);
                if (!nominatim.isEmpty()) {
                    JSONArray a = new JSONArray(nominatim);
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject o = a.optJSONObject(i); if (o == null) continue;
                        // Without a name, the first comma-separated part of display_name is used.
                        // For example, "Sandton City, Sandton, Johannesburg" gives "Sandton City".
                        String address = o.optString("display_name", query), name = o.optString("name", ""); if (name.isEmpty()) name = address.split(",")[0];
                        // lat and lon arrive as strings. A missing one parses "NaN", which add
                        // then rejects.
                        add(out, seen, name, address, "", Double.parseDouble(o.optString("lat", "NaN")), Double.parseDouble(o.optString("lon", "NaN")));
                    }
                }
            }
        } catch (Exception e) { Log.w(TAG, "search failed", e); }
        // The comparator recomputes both distances on every comparison. Without an origin,
        // provider order is kept, with Google hits first.
        if (origin != null) Collections.sort(out, (a, b) -> Double.compare(meters(origin, a.lat, a.lng), meters(origin, b.lat, b.lng)));
        Log.i(TAG, "search '" + query + "' total=" + out.size());
        return out;
    }
}
