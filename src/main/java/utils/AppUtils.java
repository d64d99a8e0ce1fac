/*
 * Static helpers shared by the screens. They give the UI language for the page's locale parameter,
 * apply the WebView settings the client needs, tell when to draw in software, and prompt the user
 * for write-settings access.
 */
package utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.widget.Toast;

import common.Strings;

public final class AppUtils {

    /**
     * The language of the configuration's first locale, such as "pt".
     */
    public static String getLanguage(Resources resources) {
        final Configuration configuration = resources.getConfiguration();
        // getLocales is available only from Android 7, and older versions have only the single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0).getLanguage();
        }
        return configuration.locale.getLanguage();
    }

    /**
     * Script and storage for the web client, and file access for the page bundled in the assets.
     */
    public static void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
    }

    /**
     * Before Android 6 the transparent page over the camera preview is drawn in software.
     */
    public static boolean shouldUseSoftwareLayer() {
        // True only below API 23.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Shows the instructions, then opens the system screen where the user lets this app change
     * settings. The screen returns to onActivityResult with request code 1800.
     */
    public static void requestWriteSettings(Resources resources, Activity activity) {
        // The toast explains the request before the system screen covers the app.
        Toast.makeText(activity, resources.getString(Strings.writeSettingsMessage), Toast.LENGTH_LONG).show();
        // The "package:" uri opens this app's own entry instead of the list of all apps.
        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        // 1800 comes back to the caller's onActivityResult, so the caller can check the grant
        // again there.
        activity.startActivityForResult(intent, 1800);
    }

    private AppUtils() {
    }
}
