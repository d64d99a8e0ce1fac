/*
 * Gathers the app's package name and version name with the device's maker, model, Android release
 * and SDK level into one map, which MainActivity.createSentryEvent attaches to an error report as
 * its extras.
 */
package app.diagnostics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The app and device facts that go with each error report.
 */
public final class ContextInfoCollector {

    public static Map<String, Object> collect(Context context) throws PackageManager.NameNotFoundException {
        // Looks up this app's own package. The NameNotFoundException this can throw goes to the
        // caller, which logs it and sends the event without extras.
        final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        final Map<String, Object> info = new HashMap<>();
        info.put("package", context.getPackageName());
        info.put("versionName", packageInfo.versionName);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("androidRelease", Build.VERSION.RELEASE);
        // The SDK level is stored as an Integer; every other value is a String.
        info.put("sdkInt", Build.VERSION.SDK_INT);
        return info;
    }

    private ContextInfoCollector() {
    }
}
