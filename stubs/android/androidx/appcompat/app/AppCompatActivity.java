// Stand-in for AndroidX AppCompat's AppCompatActivity (the AAR can't be used here): a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Adds nothing to Activity in this stub, unlike AppCompat, which adds the support action bar and
 * theming.
 */
public class AppCompatActivity extends Activity {
}
