/*
 * Checks a remote JSON endpoint for a newer app build or a newly posted notice, stores the result
 * and may raise a notification. The three public check methods differ only in their guards before
 * calling checkForUpdates. That method runs fetchLatest on a new thread and compares the reply
 * with the installed version code and the stored push id. It then saves a status line through
 * Storage, lets maybeNotify decide on a notification and posts the callback to the main thread.
 * openDownloadPage and openLatestApk open the URLs Storage returns, falling back to fixed paths
 * under BASE_URL.
 */
package xyz.dorvotec.weightnsee;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateManager {
    /**
     * BASE_URL can be overridden by a system property; the other URLs are built from it once, when
     * the class loads.
     */
    public static final String BASE_URL = System.getProperty("weightnsee.update.url", "https://app-updates.example");
    public static final String LATEST_URL = BASE_URL + "/api/app/latest";
    public static final String DOWNLOAD_PAGE_URL = BASE_URL + "/apk/";

    private static final long AUTO_CHECK_INTERVAL_MS = 0L;

    private UpdateManager() {}

    /**
     * ok is false and info null on failure or when checks are off. The callback arrives on the
     * main thread from checkForUpdates, but runs at once on the caller's thread from the guard
     * paths.
     */
    public interface Callback {
        void onComplete(boolean ok, UpdateInfo info, String message);
    }

    public static final class UpdateInfo {
        public final String versionName;
        public final int versionCode;
        public final String apkUrl;
        public final String pageUrl;
        public final String notes;
        public final boolean required;
        public final boolean notify;
        public final String pushId;
        public final int siteRevision;
        public final String noticeTitle;
        public final String noticeMessage;

        /**
         * Turns null strings into empty ones so later code can trim or compare without null
         * checks; for example, maybeNotify calls pushId.trim() directly.
         */
        private UpdateInfo(String versionName, int versionCode, String apkUrl, String pageUrl, String notes, boolean required, boolean notify, String pushId, int siteRevision, String noticeTitle, String noticeMessage) {
            this.versionName = versionName == null ? "" : versionName;
            this.versionCode = versionCode;
            this.apkUrl = apkUrl == null ? "" : apkUrl;
            this.pageUrl = pageUrl == null ? "" : pageUrl;
            this.notes = notes == null ? "" : notes;
            this.required = required;
            this.notify = notify;
            this.pushId = pushId == null ? "" : pushId;
            this.siteRevision = siteRevision;
            this.noticeTitle = noticeTitle == null ? "" : noticeTitle;
            this.noticeMessage = noticeMessage == null ? "" : noticeMessage;
        }

        /**
         * Compares the server's code with the installed one. A reply without latestVersionCode
         * parses as 0, so it never counts as newer, since Android version codes are positive.
         */
        public boolean isNewer(Context context) {
            return versionCode > AppVersion.versionCode(context);
        }
    }

    public static void checkOnOpen(Context context) {
        if (context == null) return;
        if (!Storage.updateAutoCheckEnabled(context)) return;
        checkForUpdates(context.getApplicationContext(), true, null);
    }

    public static void checkInBackground(Context context, Callback callback) {
        // When checks are off this calls back immediately with ok false and makes no network
        // request.
        if (context == null || !Storage.updateBackgroundCheckEnabled(context)) {
            if (callback != null) callback.onComplete(false, null, "Background update checks are off");
            return;
        }
        checkForUpdates(context.getApplicationContext(), true, callback);
    }

    public static void checkNow(Context context, Callback callback) {
        if (context == null) {
            if (callback != null) callback.onComplete(false, null, "Update check failed");
            return;
        }
        checkForUpdates(context.getApplicationContext(), true, callback);
    }

    private static void checkForUpdates(Context context, boolean allowNotification, Callback callback) {
        Context app = context.getApplicationContext();
        // Created on the calling side and bound to the main looper, so results are delivered to
        // the UI thread from the worker.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // Read before the save below, so the comparison uses the value stored by an
                // earlier check.
                String previousPushId = Storage.updateLastPushId(app);
                UpdateInfo info = fetchLatest(app);
                boolean newerVersion = info.isNewer(app);
                boolean newPush = isNewPush(previousPushId, info.pushId);
                String status;
                // A newer version takes precedence over a new post; when neither applies, the
                // status reads up to date.
                if (newerVersion) status = "Update available: " + safeVersionLabel(info);
                else if (newPush) status = "New Weight & See post: " + safePushLabel(info);
                else status = "You are up to date";
                Storage.saveUpdateCheck(app, info.versionCode, info.versionName, info.apkUrl, safePageUrl(info), info.pushId, info.siteRevision, info.noticeTitle, info.noticeMessage, status);
                // A notification needs all three: the caller allowing it, the user setting, and
                // the server's notify flag, which defaults to true.
                if (allowNotification && Storage.updateNotificationsEnabled(app) && info.notify) {
                    maybeNotify(app, info, newerVersion, newPush);
                }
                if (callback != null) main.post(() -> callback.onComplete(true, info, status));
            } catch (Exception e) {
                String status = "Update check failed";
                Storage.saveUpdateStatus(app, status);
                if (callback != null) main.post(() -> callback.onComplete(false, null, status));
            }
        }, "WeightSeeUpdateCheck").start();
    }

    /**
     * Each version is notified at most once. If the stored last-notified code is 12, a reply of 12
     * is skipped, while 13 stores 13 and notifies. A post notifies only for a non-blank id that
     * differs from the last one notified for.
     */
    private static void maybeNotify(Context context, UpdateInfo info, boolean newerVersion, boolean newPush) {
        if (newerVersion) {
            if (Storage.updateLastNotifiedCode(context) >= info.versionCode) return;
            Storage.setUpdateLastNotifiedCode(context, info.versionCode);
            NotificationHelper.showUpdateAvailable(context, info.versionName, safePageUrl(info));
            return;
        }
        if (newPush && !info.pushId.trim().isEmpty()) {
            if (info.pushId.equals(Storage.updateLastNotifiedPushId(context))) return;
            Storage.setUpdateLastNotifiedPushId(context, info.pushId);
            NotificationHelper.showUpdatePost(context, info.noticeTitle, info.noticeMessage);
        }
    }

    /**
     * Needs both ids non-blank and different: "" then "a" gives false, so the first id ever seen
     * raises nothing, while "a" then "b" gives true.
     */
    private static boolean isNewPush(String previousPushId, String currentPushId) {
        String previous = previousPushId == null ? "" : previousPushId.trim();
        String current = currentPushId == null ? "" : currentPushId.trim();
        return !previous.isEmpty() && !current.isEmpty() && !previous.equals(current);
    }

    public static void openDownloadPage(Context context) {
        String saved = Storage.updateLastPageUrl(context);
        // Uses the trimmed saved URL, or DOWNLOAD_PAGE_URL when none is saved or it is blank.
        String url = saved == null || saved.trim().isEmpty() ? DOWNLOAD_PAGE_URL : saved.trim();
        openUrl(context, url);
    }

    public static void openLatestApk(Context context) {
        String saved = Storage.updateLastApkUrl(context);
        String url = saved == null || saved.trim().isEmpty() ? BASE_URL + "/downloads/weight-and-see-latest.apk" : saved;
        openUrl(context, url);
    }

    private static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the context here, often the application context, start an activity.
            // Failures such as having no app to open the URL are swallowed, so nothing happens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {}
    }

    private static UpdateInfo fetchLatest(Context context) throws Exception {
        // A GET with 8-second connect and read timeouts, asking for JSON and naming the installed
        // version in the User-Agent.
        HttpURLConnection connection = (HttpURLConnection) new URL(LATEST_URL).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "WeightAndSeeAndroid/" + AppVersion.versionName(context));
        int code = connection.getResponseCode();
        // Reads the stream that matches the status, so the body is consumed before disconnect; a
        // non-2xx status then throws, carrying the code.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        String body = readFully(stream);
        connection.disconnect();
        if (code < 200 || code >= 300) throw new IllegalStateException("Bad update status: " + code);

        JSONObject root = new JSONObject(body);
        String packageName = root.optString("packageName", "");
        // The package check runs only when the reply names a package; an absent or empty name is
        // accepted.
        if (!packageName.isEmpty() && !AppVersion.applicationId(context).equals(packageName)) {
            throw new IllegalStateException("Wrong package: " + packageName);
        }
        String versionName = root.optString("latestVersionName", "");
        int versionCode = root.optInt("latestVersionCode", 0);
        String apkUrl = root.optString("apkUrl", "");
        // Fallback chains: pageUrl, then downloadPageUrl, then DOWNLOAD_PAGE_URL. Likewise pushId,
        // then publishedAt, then empty.
        String pageUrl = root.optString("pageUrl", root.optString("downloadPageUrl", DOWNLOAD_PAGE_URL));
        boolean required = root.optBoolean("required", false);
        boolean notify = root.optBoolean("notify", true);
        String pushId = root.optString("pushId", root.optString("publishedAt", ""));
        int siteRevision = root.optInt("siteRevision", 0);
        String noticeTitle = root.optString("notificationTitle", "Weight & See update posted");
        String noticeMessage = root.optString("notificationMessage", defaultNoticeMessage(versionName, versionCode));
        String notes = notesFrom(root.optJSONArray("releaseNotes"));
        return new UpdateInfo(versionName, versionCode, apkUrl, pageUrl, notes, required, notify, pushId, siteRevision, noticeTitle, noticeMessage);
    }

    /**
     * Null gives an empty string. The input is decoded as UTF-8 and every line, including the
     * last, gets a trailing newline.
     */
    private static String readFully(InputStream input) throws Exception {
        if (input == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append("\n");
            }
        }
        return out.toString();
    }

    /**
     * Skips blank entries and bullets the rest, one per line; for example ["a", " ", "b"] becomes
     * "• a" and "• b" on two lines.
     */
    private static String notesFrom(JSONArray array) {
        if (array == null || array.length() == 0) return "";
        StringBuilder notes = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            String note = array.optString(i, "").trim();
            if (note.isEmpty()) continue;
            if (notes.length() > 0) notes.append("\n");
            notes.append("• ").append(note);
        }
        return notes.toString();
    }

    /**
     * Uses the trimmed name when present, otherwise the code; a blank name with code 42 gives
     * "version 42".
     */
    private static String safeVersionLabel(UpdateInfo info) {
        if (info == null) return "new version";
        if (info.versionName != null && !info.versionName.trim().isEmpty()) return info.versionName.trim();
        return String.format(Locale.US, "version %d", info.versionCode);
    }

    private static String safePageUrl(UpdateInfo info) {
        if (info == null || info.pageUrl == null || info.pageUrl.trim().isEmpty()) return DOWNLOAD_PAGE_URL;
        return info.pageUrl.trim();
    }

    private static String safePushLabel(UpdateInfo info) {
        if (info == null) return "latest update";
        if (info.noticeTitle != null && !info.noticeTitle.trim().isEmpty()) return info.noticeTitle.trim();
        return "latest update";
    }

    /**
     * Builds the same kind of label, so a blank name with code 42 yields "version 42 was posted.
     * Tap to check it out."
     */
    private static String defaultNoticeMessage(String versionName, int versionCode) {
        String label = versionName == null || versionName.trim().isEmpty()
                ? String.format(Locale.US, "version %d", versionCode)
                : versionName.trim();
        return label + " was posted. Tap to check it out.";
    }
}
