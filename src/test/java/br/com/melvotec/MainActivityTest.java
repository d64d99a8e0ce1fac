/*
 * Checks MainActivity under Robolectric: the page it loads and the bridges it registers, the
 * key-value store the page uses, the barcode flow from permission request to the script that
 * returns the result, and the Sentry event it builds. start takes the launch intent, null for a
 * plain launch. page is package-private and is also used by the BLE bridge and camera tests to
 * reach the WebView's shadow. Page results are checked as the exact JavaScript the activity
 * evaluated last.
 */
package br.com.melvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import io.sentry.SentryEvent;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Depends on the WebView being the first child of the content view.
     */
    static ShadowWebView page(MainActivity activity) {
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void startShowsTheWebClientWithItsBridges() {
        final MainActivity activity = start(null);
        final ShadowWebView page = page(activity);
        // A plain launch loads the bundled index page with locale=en as a query parameter.
        assertEquals("file:///android_asset/index.html?locale=en", page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("Ble") instanceof BleWebBridge);
        // The activity itself is registered as the second bridge.
        assertSame(activity, page.getJavascriptInterface("Melvotec"));

        // A url extra, as a notification carries, replaces the default page, locale parameter
        // included.
        final MainActivity fromNotification = start(new Intent().putExtra("url", "file:///android_asset/index.html#pedido"));
        assertEquals("file:///android_asset/index.html#pedido", page(fromNotification).getLastLoadedUrl());
    }

    @Test
    public void pageKeepsItsItems() {
        final MainActivity activity = start(null);
        activity.setItem("NativeSync1", "{\"a\":1}");
        assertEquals("{\"a\":1}", activity.getItem("NativeSync1"));
        // A key never set reads back as null.
        assertNull(activity.getItem("missing"));
    }

    @Test
    public void scannedBarcodeReachesThePage() {
        final Application app = RuntimeEnvironment.getApplication();
        final MainActivity activity = start(null);
        // Without the camera permission, the request for it comes before any screen opens.
        activity.scanBarcode("QR_CODE");
        // Without the camera permission it is asked for first; the screen opens once it is granted.
        final ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Discards whatever was started before the grant, so the next read sees only what the
        // grant starts.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeActivity.class.getName(), started.intent.getComponent().getClassName());
        // The barcode type given by the page is passed on as the BARCODE_TYPE extra.
        assertEquals("QR_CODE", started.intent.getStringExtra("BARCODE_TYPE"));

        shadowOf(activity).receiveResult(started.intent, 13, new Intent().putExtra("barcode", "123456789012345"));
        // Result code 13 reaches the page with the barcode as the second argument and the extras
        // as a JSON object.
        assertEquals("if (window.onNativeResult) window.onNativeResult(13, \"123456789012345\", {\"barcode\":\"123456789012345\"});",
                page(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void sentryEventCarriesTheContext() {
        final SentryEvent event = MainActivity.createSentryEvent(RuntimeEnvironment.getApplication());
        assertEquals("br.com.melvotec", event.getExtra("package"));
        // The event carries the package name and the SDK level the test runs at, 35.
        assertEquals(35, event.getExtra("sdkInt"));
    }
}
