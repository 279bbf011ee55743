// Stand-in for the maker's food lookup server (FoodApiClient.BASE_URL), which can't be had: an HTTP
// server on 127.0.0.1 at the port of the system property weightnsee.food.url, over the foods in
// stubs/foods.json. GET /api/food/search?q=... answers {"items":[...]}: the foods whose name or brand
// holds every word of q, ignoring case. GET /api/food/barcode/{code} answers that barcode's food, or
// 404. Tests and the start command call start(); it runs until stop() or the JVM ends.
package xyz.dorvotec.weightnsee;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

public final class FoodServer {
    // Kept in the system properties, which every Robolectric sandbox of this JVM shares.
    private static final String RUNNING = "weightnsee.food.server";

    private FoodServer() {}

    public static synchronized void start() throws Exception {
        if (System.getProperties().get(RUNNING) != null) return;
        int port = URI.create(System.getProperty("weightnsee.food.url", "http://127.0.0.1:18081")).getPort();
        String data = new String(Files.readAllBytes(Paths.get("stubs/foods.json")), StandardCharsets.UTF_8);
        JSONArray foods = new JSONObject(data).getJSONArray("foods");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/food/", exchange -> answer(exchange, foods));
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    public static synchronized void stop() {
        Object server = System.getProperties().remove(RUNNING);
        if (server != null) ((HttpServer) server).stop(0);
    }

    private static void answer(HttpExchange exchange, JSONArray foods) {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/food/search")) {
                send(exchange, 200, new JSONObject().put("items", search(foods, param(exchange, "q"))));
            } else if (path.startsWith("/api/food/barcode/")) {
                String code = path.substring("/api/food/barcode/".length());
                JSONObject food = byBarcode(foods, code);
                if (food == null) send(exchange, 404, new JSONObject().put("error", "No product with barcode " + code));
                else send(exchange, 200, food);
            } else {
                send(exchange, 404, new JSONObject().put("error", "Not found"));
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static JSONArray search(JSONArray foods, String query) {
        JSONArray items = new JSONArray();
        String[] words = query.toLowerCase(Locale.US).trim().split("\\s+");
        if (words[0].isEmpty()) return items;
        for (int i = 0; i < foods.length(); i++) {
            JSONObject food = foods.optJSONObject(i);
            String text = (food.optString("name") + " " + food.optString("brand")).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : words) all &= text.contains(word);
            if (all) items.put(food);
        }
        return items;
    }

    private static JSONObject byBarcode(JSONArray foods, String code) {
        for (int i = 0; i < foods.length(); i++) {
            JSONObject food = foods.optJSONObject(i);
            if (!code.isEmpty() && code.equals(food.optString("barcode"))) return food;
        }
        return null;
    }

    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return "";
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
