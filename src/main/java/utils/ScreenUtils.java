/*
 * Screen helpers for the full-screen camera screens: one hides the system bars, the other reads
 * the display's full size.
 */
package utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import model.ScreenInfo;

public final class ScreenUtils {

    /**
     * Hides the status and navigation bars; a swipe shows them for a moment only.
     */
    public static void applyImmersive(Activity activity) {
        // The LAYOUT_ flags lay the content out as if the bars were gone, so it does not shift
        // when they appear. STICKY lets a swipe show the bars briefly without clearing the flags.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static ScreenInfo screenInfo(Activity activity) {
        final DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the areas under the system bars as well, so the height includes
        // the navigation bar, unlike getMetrics.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new ScreenInfo(metrics.widthPixels, metrics.heightPixels);
    }

    private ScreenUtils() {
    }
}
