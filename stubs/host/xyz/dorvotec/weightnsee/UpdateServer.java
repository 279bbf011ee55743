// Stand-in for the maker's update server (UpdateManager.BASE_URL, https://app-updates.example): serves
// GET /api/app/latest from the posted-release JSON file (stubs/latest.json unless a test points it at a
// copy) and GET /apk/, the download page. Relative apkUrl/pageUrl are given out as full addresses on
// this server. Listens on 127.0.0.1 at the port of the system property weightnsee.update.url.
package xyz.dorvotec.weightnsee;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class UpdateServer {
    // Kept in a system property so a server started from another Robolectric sandbox serves it too.
    private static final String FILE = "weightnsee.update.file";
    private static HttpServer server;

    private UpdateServer() {}

    /** Serves the release posted in this file, starting the server if it is not up yet. */
    public static synchronized void serve(File latestJson) throws IOException {
        System.setProperty(FILE, latestJson.getAbsolutePath());
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(UpdateManager.BASE_URL).getPort()), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.createContext("/api/app/latest", ex -> respond(ex, "application/json", latest().toString()));
        server.createContext("/apk/", ex -> respond(ex, "text/html", page(latest())));
        server.start();
    }

    /** Takes the server down (unreachable until serve is called again). */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static JSONObject latest() throws IOException {
        try {
            JSONObject release = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty(FILE)).toPath()), StandardCharsets.UTF_8));
            URI base = URI.create(UpdateManager.BASE_URL + "/");
            for (String key : new String[]{"apkUrl", "pageUrl"}) {
                if (release.has(key)) release.put(key, base.resolve(release.getString(key).replaceFirst("^/", "")).toString());
            }
            return release;
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static String page(JSONObject release) {
        StringBuilder html = new StringBuilder("<html><body><h1>Weight &amp; See ")
                .append(release.optString("latestVersionName")).append("</h1><ul>");
        JSONArray notes = release.optJSONArray("releaseNotes");
        for (int i = 0; notes != null && i < notes.length(); i++) html.append("<li>").append(notes.optString(i)).append("</li>");
        return html.append("</ul><a href=\"").append(release.optString("apkUrl")).append("\">Download APK</a></body></html>").toString();
    }

    private static void respond(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        int code = "GET".equals(ex.getRequestMethod()) ? 200 : 405;
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, code == 200 ? bytes.length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            if (code == 200) out.write(bytes);
        }
    }
}
