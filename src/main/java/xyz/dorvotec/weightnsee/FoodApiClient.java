/*
 * Looks up food data over HTTP from one base URL, by text search or by barcode, and parses the
 * JSON replies. Both lookups go through getJson, which turns any non-2xx reply or empty body into
 * an empty object rather than an error. The remaining helpers turn one result object into display
 * strings, filling in defaults for missing fields.
 */
package xyz.dorvotec.weightnsee;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FoodApiClient {
    /**
     * Read once when the class loads; a "weightnsee.food.url" system property replaces the default
     * host.
     */
    public static final String BASE_URL = System.getProperty("weightnsee.food.url", "https://food-lookup.example");
    private static final String USER_AGENT = "WeightAndSeeAndroid/1.0.0-rc10-full-audit (personal nutrition logger)";

    private FoodApiClient() {}

    public static JSONArray searchFoods(String query) throws Exception {
        // A null query is sent as an empty string, and encoding keeps spaces and symbols from
        // breaking the URL.
        String q = URLEncoder.encode(query == null ? "" : query.trim(), "UTF-8");
        JSONObject json = getJson(BASE_URL + "/api/food/search?q=" + q);
        JSONArray items = json.optJSONArray("items");
        // A reply without an "items" array, including a failed request, yields an empty array.
        return items == null ? new JSONArray() : items;
    }

    public static JSONObject barcodeFood(String barcode) throws Exception {
        String code = URLEncoder.encode(barcode == null ? "" : barcode.trim(), "UTF-8");
        return getJson(BASE_URL + "/api/food/barcode/" + code);
    }

    /**
     * Performs blocking network I/O, so it must run off the Android main thread. Connect and read
     * time out after 9 and 12 seconds, and network errors or a malformed JSON body are thrown to
     * the caller.
     */
    private static JSONObject getJson(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(9000);
        conn.setReadTimeout(12000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", USER_AGENT);
        int code = conn.getResponseCode();
        // Error replies supply their body through getErrorStream, which can be null; readAll
        // treats that as an empty body.
        InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        String body;
        try {
            body = readAll(stream);
        } finally {
            // Disconnecting in finally releases the connection even when reading fails.
            conn.disconnect();
        }
        if (code < 200 || code >= 300 || body.isEmpty()) return new JSONObject();
        return new JSONObject(body);
    }

    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
        }
        return out.toString();
    }

    public static String displayName(JSONObject item) {
        String name = item.optString("name", "").trim();
        String brand = item.optString("brand", "").trim();
        if (name.isEmpty()) name = "Food result";
        // The brand is prefixed only when the name does not already contain it, ignoring case.
        // Brand "Sun" with name "Oat Bar" gives "Sun Oat Bar", but name "Sun Oat Bar" stays as is.
        if (!brand.isEmpty() && !name.toLowerCase(Locale.US).contains(brand.toLowerCase(Locale.US))) {
            return (brand + " " + name).trim();
        }
        return name;
    }

    public static String servingLabel(JSONObject item) {
        String serving = item.optString("servingText", "").trim();
        return serving.isEmpty() ? "100 g" : serving;
    }

    public static String sourceLabel(JSONObject item) {
        String source = item.optString("source", "").trim();
        String confidence = item.optString("confidence", "").trim();
        // Known source codes map to service names, with the confidence appended after a bullet
        // when present; an unknown source is shown as its raw code.
        if ("usda".equals(source)) return "USDA FoodData Central" + (confidence.isEmpty() ? "" : " • " + confidence);
        if ("open_food_facts".equals(source)) return "Open Food Facts" + (confidence.isEmpty() ? "" : " • " + confidence);
        if ("cache".equals(source)) return "Weight & See cache";
        return source.isEmpty() ? "Food lookup" : source;
    }
}
