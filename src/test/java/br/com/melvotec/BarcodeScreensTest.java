/*
 * Robolectric tests of the two barcode screens. A test opens a screen with a BARCODE_TYPE extra
 * and fires the preview surface callbacks so the scanner opens its camera. It then feeds the
 * shadow camera an NV21 frame drawn from a ZXing-encoded code and checks the result code and
 * barcode the screen finishes with. Other tests cover the back and cancel codes, the
 * write-settings check on the flash button, and BarcodeOneActivity's page and JavaScript bridge.
 */
package br.com.melvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Process;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import common.Ids;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScreensTest {

    private static <T extends Activity> T open(Class<T> screen, String type) {
        final Intent intent = new Intent().putExtra("BARCODE_TYPE", type);
        // setup runs create, start and resume, so the views and the scanner exist on return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Creates the preview surface, as the window does, and returns the camera the scanner opened. */
    private static Camera createSurface(Activity activity) throws Exception {
        // Under Robolectric no real surface is ever created, so the holder's callbacks are fired
        // by hand.
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(Ids.preview)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that registers or removes callbacks cannot break the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        // Reaches the private scanner field, then takes the first Camera-typed field inside it.
        // Renaming either one fails here with NoSuchFieldException or the AssertionError below.
        final Field scanner = activity.getClass().getDeclaredField("scanner");
        scanner.setAccessible(true);
        final Object source = scanner.get(activity);
        for (Field field : source.getClass().getDeclaredFields())
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                return (Camera) field.get(source);
            }
        throw new AssertionError("no camera");
    }

    /** Hands the camera a preview frame whose Y plane shows the code. */
    private static void show(Camera camera, String text, BarcodeFormat format) throws Exception {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full Y plane plus chroma at half that size. A 640x480 preview takes
        // 640*480*3/2 = 460800 bytes.
        final byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 255 makes the whole frame white, and the chroma bytes stay that way.
        Arrays.fill(nv21, (byte) 255);
        // The code is 20 pixels smaller than the frame in each direction, which leaves a 10-pixel
        // white margin around it.
        final BitMatrix code = new MultiFormatWriter().encode(text, format, size.width - 20, size.height - 20);
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y))
                    nv21[(y + 10) * size.width + x + 10] = 0;
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    static void allowWriteSettings(Context context, boolean allowed) {
        // MODE_ERRORED denies write-settings access and MODE_ALLOWED grants it, without going
        // through the system screen.
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void assertResult(Activity activity, int code, String barcode) {
        final ShadowActivity shadow = shadowOf(activity);
        // A screen with a result is finishing, with the expected code and barcode extra.
        assertTrue(activity.isFinishing());
        assertEquals(code, shadow.getResultCode());
        assertEquals(barcode, shadow.getResultIntent().getStringExtra("barcode"));
    }

    /** A read that fails the type's pattern is ignored; the next one that passes is returned. */
    private static void assertReadsOnly(String type, BarcodeFormat format, String ignored, String returned) throws Exception {
        final BarcodeActivity activity = open(BarcodeActivity.class, type);
        final Camera camera = createSurface(activity);
        // The first read fails the type's rule, so the screen must still be open; 13 is the
        // success code.
        show(camera, ignored, format);
        assertFalse(activity.isFinishing());
        show(camera, returned, format);
        assertResult(activity, 13, returned);
    }

    @Test
    public void code39ReturnsOnlyAnLiLabel() throws Exception {
        // "AB123" is ignored and "LI123456789" is returned.
        assertReadsOnly("CODE_39", BarcodeFormat.CODE_39, "AB123", "LI123456789");
    }

    @Test
    public void qrCodeTakesExactlyFifteenDigits() throws Exception {
        // Sixteen digits are ignored and fifteen are returned.
        assertReadsOnly("QR_CODE", BarcodeFormat.QR_CODE, "1234567890123456", "123456789012345");
    }

    @Test
    public void interleavedTwoOfFiveReturnsSixteenDigits() throws Exception {
        final BarcodeActivity activity = open(BarcodeActivity.class, "CODE_2_5_INTERLEAVED");
        // Sixteen ITF digits are accepted on the first frame.
        show(createSurface(activity), "0123456789012345", BarcodeFormat.ITF);
        assertResult(activity, 13, "0123456789012345");
    }

    @Test
    public void backCancelsWith14() {
        final BarcodeActivity activity = open(BarcodeActivity.class, "CODE_39");
        // Back finishes the screen with 14 and no barcode.
        activity.onBackPressed();
        assertEquals(14, shadowOf(activity).getResultCode());
    }

    @Test
    public void flashNeedsWriteSettingsThenTogglesTheTorch() throws Exception {
        final BarcodeActivity activity = open(BarcodeActivity.class, "CODE_39");
        final Camera camera = createSurface(activity);
        // With access denied, a click opens the write-settings screen instead of changing the
        // torch.
        allowWriteSettings(activity, false);
        activity.findViewById(Ids.flash).performClick();
        final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());

        // With access granted, clicks switch the torch on, then off.
        allowWriteSettings(activity, true);
        activity.findViewById(Ids.flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.findViewById(Ids.flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void barcodeOneScansUnderThePage() throws Exception {
        final BarcodeOneActivity activity = open(BarcodeOneActivity.class, null);
        final WebView page = activity.findViewById(Ids.webView);
        // The page comes from the app's assets with the test locale's language, "en".
        assertEquals("file:///android_asset/index.html?locale=en", shadowOf(page).getLastLoadedUrl());
        show(createSurface(activity), "LI123456789", BarcodeFormat.CODE_39);
        // BarcodeOneActivity reports a scan with 16, where BarcodeActivity uses 13.
        assertResult(activity, 16, "LI123456789");
    }

    @Test
    public void barcodeOnePageCanCancelOrAskForManualEntry() {
        BarcodeOneActivity activity = open(BarcodeOneActivity.class, null);
        // The "BarcodeOne" interface is the activity itself. backBarcode finishes with 17.
        final BarcodeOneActivity bridge = (BarcodeOneActivity) shadowOf((WebView) activity.findViewById(Ids.webView)).getJavascriptInterface("BarcodeOne");
        bridge.backBarcode();
        assertEquals(17, shadowOf(activity).getResultCode());
        // The first screen has finished, so the manual entry request, which finishes with 18,
        // needs a new one.
        activity = open(BarcodeOneActivity.class, null);
        activity.insertCodeManual();
        assertEquals(18, shadowOf(activity).getResultCode());
    }
}
