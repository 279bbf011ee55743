/*
 * Reports the running package's id, version name and version code, reading them from
 * PackageManager and falling back to the constants declared here when the context is null, the
 * lookup fails or a value is blank. versionName and versionCode both go through packageInfo, which
 * looks up the trimmed id from applicationId.
 */
package xyz.dorvotec.weightnsee;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppVersion {
    public static final String FALLBACK_APPLICATION_ID = "xyz.dorvotec.weightnsee";

    public static final String FALLBACK_VERSION_NAME = "1.0.0-rc14-immersive-domain";

    public static final int FALLBACK_VERSION_CODE = 83;

    private AppVersion() {
    }

    public static String applicationId(Context context) {
        if (context == null) return FALLBACK_APPLICATION_ID;
        String pkg = context.getPackageName();
        // A blank or missing package name falls back to the constant; otherwise the trimmed name
        // is used.
        return pkg == null || pkg.trim().isEmpty() ? FALLBACK_APPLICATION_ID : pkg.trim();
    }

    public static String versionName(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null || info.versionName == null || info.versionName.trim().isEmpty()) {
            return FALLBACK_VERSION_NAME;
        }
        return info.versionName.trim();
    }

    public static int versionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) return FALLBACK_VERSION_CODE;
        try {
            long code = info.getLongVersionCode();
            // Clamps the long code into int range: 3,000,000,000 becomes Integer.MAX_VALUE and a
            // negative code becomes 0.
            return code > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0L, code);
        } catch (Exception ignored) {
            return FALLBACK_VERSION_CODE;
        }
    }

    private static PackageInfo packageInfo(Context context) {
        if (context == null) return null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) return null;
            // Flags 0 asks for the basic package record only; any lookup failure is turned into
            // null for the callers' fallbacks.
            return packageManager.getPackageInfo(applicationId(context), 0);
        } catch (Exception ignored) {
            return null;
        }
    }
}
