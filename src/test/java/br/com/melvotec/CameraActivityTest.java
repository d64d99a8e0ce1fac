/*
 * Opens CameraActivity under Robolectric with native graphics in a fixed 1080x1920 window, presses
 * its buttons and decodes the photo files it returns. open builds and sets up the activity with an
 * optional camera type and drains the main looper so the camera is ready; capture clicks the
 * capture button and drains again so the file and result are in place. photo demands result code
 * 11 and decodes the file at the result uri. Each expected size is traced from the window crop,
 * the 0.75 frame scale, the type's target size and any turn; cancel and back give result 12.
 */
package br.com.melvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import common.Ids;

/**
 * The window is 1080x1920 and the stand-in camera's frame 1080x1440, so the frame maps to the
 * window at r = min(1080 / 1080, 1440 / 1920) = 0.75.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class CameraActivityTest {

    private static ActivityController<CameraActivity> open(CameraActivity.CameraType type) {
        final Intent intent = new Intent();
        // With no type the extra is left out, and the activity uses its default; the test passing
        // null expects the CNH front crop.
        if (type != null)
            intent.putExtra("cameraType", type);
        final ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // The camera is bound through posted work, so the looper must run before a capture.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ShadowActivity capture(CameraActivity activity) {
        // Saving the photo and setting the result are posted, hence the idle before the shadow is
        // read.
        activity.findViewById(Ids.captureButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity);
    }

    private static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    private static Bitmap photo(ShadowActivity result) {
        // A capture that did not succeed fails here rather than at decoding.
        assertEquals(11, result.getResultCode());
        // The result data is a file uri; its path is decoded.
        return decode(new File(result.getResultIntent().getData().getPath()));
    }

    @Test
    public void cnhFrontIsCroppedScaledAndTurned() throws Exception {
        final ShadowActivity result = capture(open(null).get());
        // Crop 215x301 of 480 units: 860x1204 window pixels, 645x903 of the frame; the width is the
        // limiting side, so the height becomes 1280 and the width 1280 * 860 / 1204 = 914; then -90.
        final Bitmap photo = photo(result);
        assertEquals(1280, photo.getWidth());
        assertEquals(914, photo.getHeight());
        final Intent data = result.getResultIntent();
        // The raw sizes are the whole frame, before any crop or scaling.
        assertEquals(1080, data.getIntExtra("rawWidth", 0));
        assertEquals(1440, data.getIntExtra("rawHeight", 0));
        // 240x320 is the 1080x1440 frame divided by 4.5, kept upright, unlike the photo.
        final Bitmap miniature = decode((File) data.getSerializableExtra("originalMiniature"));
        assertEquals(320, miniature.getHeight());
        assertEquals(240, miniature.getWidth());

        // MainActivity hands the page the uri and the extras.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.takePicture("CNH_FRONT");
        // Feeds the capture result back as the answer to the request MainActivity just made.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 11, data);
        final String js = MainActivityTest.page(main).getLastEvaluatedJavascript();
        // The script passes the code 11, the uri as a quoted JSON string, then an object of
        // extras.
        assertTrue(js.startsWith("if (window.onNativeResult) window.onNativeResult(11, " + JSONObject.quote(data.getData().toString()) + ", {"));
        // Cuts from the first '{' to the last '}' to parse the extras object alone.
        final JSONObject extras = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
        assertEquals(1080, extras.getInt("rawWidth"));
        assertEquals(1440, extras.getInt("rawHeight"));
        // The miniature file reaches the page as its path string.
        assertEquals(((File) data.getSerializableExtra("originalMiniature")).getPath(), extras.getString("originalMiniature"));
    }

    @Test
    public void profileUsesTheScreenFlashAndTargetHeight900() throws Exception {
        final CameraActivity activity = open(CameraActivity.CameraType.PROFILE).get();
        // With write-settings allowed, the screen flash can raise the brightness during the
        // capture.
        BarcodeScreensTest.allowWriteSettings(activity, true);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        final Bitmap photo = photo(capture(activity));
        // Not turned: 900 * 860 / 1204 = 642 wide.
        assertEquals(642, photo.getWidth());
        // The profile target height is 900 rather than 1280, and the photo stays upright.
        assertEquals(900, photo.getHeight());
        // The brightness set before the capture is back to 100 afterwards.
        assertEquals(100, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void profileWithoutWriteSettingsAsksForIt() {
        final CameraActivity activity = open(CameraActivity.CameraType.PROFILE).get();
        // With write-settings refused, the capture asks for that permission instead of taking a
        // photo.
        BarcodeScreensTest.allowWriteSettings(activity, false);
        final ShadowActivity shadow = capture(activity);
        final ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // Request code 1800 for the settings screen; the activity stays open to try again.
        assertEquals(1800, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void vehicleKeepsTheWholeWindowAt960() {
        // The whole window is 810x1440 of the frame: 540x960, then -90.
        final Bitmap photo = photo(capture(open(CameraActivity.CameraType.VEHICLE).get()));
        assertEquals(960, photo.getWidth());
        assertEquals(540, photo.getHeight());
    }

    @Test
    public void flashTappedBeforeTheCameraStartsLightsThePhotoAfterAResume() {
        // Only created, so the flash button is pressed before start and resume bring the camera
        // up.
        final ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("cameraType", CameraActivity.CameraType.VEHICLE)).create();
        // Tapped before the provider's listener has made the capture.
        controller.get().findViewById(Ids.flashButton).performClick();
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The pause and resume rebuild the camera use, which must keep the earlier flash choice.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        final Bitmap photo = photo(capture(controller.get()));
        // Lit by the flash: about LTGRAY after the JPEG, where an unlit frame is GRAY.
        assertEquals(Color.red(Color.LTGRAY), Color.red(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)), 8);
    }

    @Test
    public void aCaptureErrorLeavesTheScreenUsable() throws Exception {
        final ActivityController<CameraActivity> controller = open(CameraActivity.CameraType.SUPPLY);
        androidx.camera.lifecycle.ProcessCameraProvider.getInstance(controller.get()).get().o();
        // The capture after that call does not close the activity.
        capture(controller.get());
        assertFalse(controller.get().isFinishing());
        // After a pause and resume the next capture succeeds with 11.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, capture(controller.get()).getResultCode());
    }

    @Test
    public void cancelAndBackGive12() {
        final CameraActivity activity = open(null).get();
        // Cancel sets result 12.
        activity.findViewById(Ids.cancelButton).performClick();
        assertEquals(12, shadowOf(activity).getResultCode());
        final CameraActivity other = open(null).get();
        // Back finishes the activity with the same 12 as cancel.
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(12, shadowOf(other).getResultCode());
    }
}
