/*
 * Runs a full-screen camera scanner for one barcode kind, chosen by the BARCODE_TYPE extra, and
 * returns the first value that passes a format check to the calling activity. onCreate maps the
 * extra to a detector format, and initViews builds the layout and registers a surface callback.
 * The scanner starts only when the activity has resumed and the preview surface exists, because
 * startScanner checks the shared scanning and surfaceReady flags. A match finishes with result
 * code 13 and a "barcode" extra, while the back key or back button finishes with 14 and no extra.
 * Pausing stops the camera but keeps the scanner, while stopping or losing the surface releases
 * it, so the next start rebuilds both detector and scanner.
 */
package br.com.melvotec;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import common.Drawables;
import common.Ids;
import common.Layouts;
import utils.AppUtils;
import utils.ScreenUtils;
import model.ScreenInfo;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class BarcodeActivity extends AppCompatActivity {
    private static final String TAG = BarcodeActivity.class.getSimpleName();

    private SurfaceView previewSurface;

    /**
     * Camera taken out of the running scanner by findCamera; while it is null, setTorch does
     * nothing.
     */
    private Camera camera;

    /**
     * Torch state as last toggled; starts off.
     */
    private boolean flashOn;

    private ImageView backButton;
    private ImageView flashButton;
    private ImageView frameImage;

    /**
     * Defaults that apply only until initViews replaces them with the screen size, which happens
     * before any scanner is built.
     */
    private int previewWidth = 1920;
    private int previewHeight = 1080;

    private CameraSource scanner;
    private BarcodeDetector barcodeDetector;
    private Detector.Processor detectorProcessor;

    /**
     * scanning is true from a start attempt until the next pause, stop or failure, and
     * surfaceReady follows the preview surface's life; startScanner needs scanning false and
     * surfaceReady true.
     */
    private boolean scanning = false;
    private boolean surfaceReady = false;

    /**
     * The format and the raw type string are kept apart because the interleaved type maps to
     * format 0, and the detections handler tells that case apart by the string; both default to
     * Code 39 when no extra is given.
     */
    private int barcodeFormat = Barcode.CODE_39;
    private String barcodeType = "CODE_39";

    /**
     * From Android M on, writing system settings is a special grant checked with
     * Settings.System.canWrite; older versions check WRITE_SETTINGS like any other manifest
     * permission.
     */
    private boolean hasWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(getApplicationContext());
        } else {
            return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Builds a new detector limited to barcodeFormat and attaches a processor that finishes the
     * activity only when the first detected item fits the expected pattern; values that do not fit
     * are ignored, and scanning goes on with later frames.
     */
    private void setupDetector() {
        // Releases the detector built before, if any; one already released with its scanner ignores it.
        if (barcodeDetector != null)
            barcodeDetector.release();
        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).setBarcodeFormats(barcodeFormat).build();
        detectorProcessor = new Detector.Processor() {
            @Override
            public void receiveDetections(Detector.Detections detections) {
                if (detections != null) {
                    final SparseArray items = detections.getDetectedItems();

                    if (items.size() > 0) {
                        // Only the first item is examined, even when a frame holds several
                        // barcodes.
                        final Barcode barcode = (Barcode)items.valueAt(0);

                        switch (barcodeFormat) {
                            case Barcode.QR_CODE:
                                // matches() must cover the whole value, so the QR text has to be
                                // exactly 15 digits; a 16-digit text or one containing a letter is
                                // ignored.
                                if (Pattern.compile("(\\d{15})$").matcher(barcode.displayValue).matches()) {
                                    final Intent intent = new Intent();
                                    intent.putExtra("barcode", barcode.displayValue);
                                    setResult(13, intent);
                                    finish();
                                }
                                break;
                            case Barcode.CODE_39:
                                // Accepts "LI" followed by exactly nine digits, for example
                                // LI123456789; XLI123456789 and LI12345678 do not match.
                                if (Pattern.compile("LI(\\d{9})$").matcher(barcode.displayValue).matches()) {
                                    final Intent intent = new Intent();
                                    intent.putExtra("barcode", barcode.displayValue);
                                    setResult(13, intent);
                                    finish();
                                }
                                break;
                            case 0:
                                // Format 0 is reached only through the interleaved type in
                                // onCreate, and the type string is checked again before the digit
                                // rule applies.
                                if (barcodeType.equals("CODE_2_5_INTERLEAVED")) {
                                    // Dots are stripped and a 15-digit result gets a leading zero:
                                    // 1234.5678.9012.345 becomes 123456789012345, then
                                    // 0123456789012345, which passes the 16-digit check; the
                                    // padded value, not the raw display value, is returned.
                                    String value = barcode.displayValue.replace(".", "");
                                    if (value.length() == 15) {
                                        value = "0" + value;
                                    }
                                    if (Pattern.compile("(\\d{16})$").matcher(value).matches()) {
                                        final Intent intent = new Intent();
                                        intent.putExtra("barcode", value);
                                        setResult(13, intent);
                                        finish();
                                    }
                                }
                                break;
                        }
                    }
                }
            }

            @Override
            public void release() {
                // Drops the processor reference when the detector releases it.
                detectorProcessor = null;
            }
        };
        barcodeDetector.setProcessor(detectorProcessor);
    }

    /**
     * Builds a back-camera source at 15 fps with autofocus on the current barcodeDetector, so
     * setupDetector must run first; the requested preview size takes the screen height as its
     * width and the screen width as its height.
     */
    private CameraSource createScanner() {
        return new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(15f)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(previewHeight, previewWidth)
                .build();
    }

    // The camera is not exposed by CameraSource, so it is read from its private field.
    private Camera findCamera(CameraSource scanner) {
        // Goes through CameraSource's declared fields and takes the first one of type Camera; only
        // that field is tried, and a null value or an access failure ends the search.
        final Field[] fields = CameraSource.class.getDeclaredFields();
        for (Field field : fields) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    Camera camera = (Camera) field.get(scanner);
                    if (camera != null) {
                        return camera;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        // Without a camera the torch cannot be driven, so the flash button is hidden, and nothing
        // in this class shows it again.
        flashButton.setVisibility(View.GONE);
        return null;
    }

    /**
     * Swaps the back icon while it is pressed; returning false lets the click listener still get
     * the tap and cancel the scan.
     */
    private boolean onBackTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                backButton.setImageResource(Drawables.back_pressed);
                break;
            case MotionEvent.ACTION_UP:
                backButton.setImageResource(Drawables.back_normal);
                break;
        }
        return false;
    }

    /**
     * Stops the camera but keeps the scanner object, so onResume can restart it without rebuilding
     * the detector.
     */
    private void pauseScanner() {
        try {
            if (scanner != null) {
                scanner.stop();
            }
            scanning = false;
        } catch (Exception e) {
            Log.e(TAG, null, e);
        }
    }

    /**
     * Called from both onResume and surfaceCreated, and whichever comes last actually starts,
     * since the earlier call finds surfaceReady false. Synchronized so two callers cannot
     * interleave the check and the setting of scanning.
     */
    private void startScanner(final SurfaceHolder holder) {
        synchronized (this) {
            if (!scanning && surfaceReady) {
                try {
                    // Set before starting so a second call is skipped; each failure path below
                    // resets it, so a later resume or surface creation can try again.
                    scanning = true;

                    // A null scanner means stopScanner released it, so a fresh detector and source
                    // are built.
                    if (scanner == null) {
                        setupDetector();
                        scanner = createScanner();
                    }

                    scanner.start(holder);
                    // The camera is looked up only after start has opened it; a null result hides
                    // the flash button.
                    camera = findCamera(scanner);
                } catch (SecurityException e) {
                    Log.e(TAG, null, e);
                    scanning = false;
                } catch (Exception e) {
                    Log.e(TAG, null, e);
                    scanning = false;
                }
            }
        }
    }

    /**
     * Stops and releases the source; the finally block nulls it even when stop or release throws.
     */
    private void stopScanner() {
        try {
            if (scanner != null) {
                scanner.stop();
                scanner.release();
            }
            scanning = false;
        } catch (Exception e) {
            Log.e(TAG, null, e);
        } finally {
            scanner = null;
        }
    }

    /**
     * Inflates the layout and wires the buttons; it reads barcodeType, so onCreate must set the
     * type first.
     */
    private void initViews() {
        setContentView(Layouts.barcode);

        previewSurface = findViewById(Ids.preview);
        previewSurface.setZOrderMediaOverlay(true);
        frameImage = findViewById(Ids.frame);

        backButton = findViewById(Ids.back);
        flashButton = findViewById(Ids.flash);

        // Linear types get the frame image with both buttons turned 90 degrees, and QR scanning
        // locks the screen to portrait instead.
        if (!barcodeType.equals("QR_CODE")) {
            frameImage.setImageResource(Drawables.frame);
            backButton.setRotation(90);
            flashButton.setRotation(90);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        backButton.setOnTouchListener((view, event) -> {
            return onBackTouch(view, event);
        });

        backButton.setOnClickListener(view -> {
            onBackClicked(view);
        });

        flashButton.setOnClickListener(view -> {
            onFlashClicked(view);
        });

        // This first detector is replaced when startScanner builds the scanner, because the
        // scanner is still null at that point.
        setupDetector();

        final ScreenInfo screenInfo = ScreenUtils.screenInfo(this);

        // The screen size replaces the defaults before any scanner exists, since the surface
        // callback that builds it fires only after layout.
        previewWidth = screenInfo.width();
        previewHeight = screenInfo.height();

        previewSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                startScanner(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Losing the surface releases the whole scanner rather than only stopping it.
                surfaceReady = false;
                stopScanner();
            }
        });
    }

    private void cancelScan() {
        final Intent intent = new Intent();
        // Result code 14 with an empty intent tells the caller that no barcode was read.
        setResult(14, intent);
        finish();
    }

    /**
     * Needs the write-settings grant; without it the request is started through AppUtils and the
     * torch is left as it is. The icon is chosen from the state before the flip, then the new
     * state is applied to the camera.
     */
    private void toggleFlash() {
        if (hasWritePermission()) {
            if (flashOn) {
                flashButton.setImageResource(Drawables.flashOn);
            } else {
                flashButton.setImageResource(Drawables.flashOff);
            }
            flashOn = !flashOn;
            setTorch(flashOn);
        } else {
            AppUtils.requestWriteSettings(getResources(), this);
        }
    }

    /**
     * Switches between the torch and off flash modes through the camera parameters; does nothing
     * until a camera has been found.
     */
    public void setTorch(boolean value) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();

            if (value) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtils.applyImmersive(this);

        // An unknown type string is stored in barcodeType but leaves barcodeFormat at Code 39, so
        // such scans follow the Code 39 rule and use the landscape frame.
        String barcode = getIntent().getStringExtra("BARCODE_TYPE");

        if (barcode != null) {
            barcodeType = barcode;

            switch (barcodeType) {
                case "CODE_2_5_INTERLEAVED":
                    // Interleaved 2 of 5 uses format 0; the detections handler recognises it by
                    // the type string.
                    barcodeFormat = 0;
                    break;
                case "QR_CODE":
                    barcodeFormat = Barcode.QR_CODE;
                    break;
                case "CODE_39":
                    barcodeFormat = Barcode.CODE_39;
                    break;
            }
        }

        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseScanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the scanner after a pause; on first launch it does nothing until the surface
        // exists.
        startScanner(previewSurface.getHolder());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases what onPause only stopped.
        stopScanner();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Immersive mode is applied again each time the window regains focus.
            ScreenUtils.applyImmersive(this);
        }
    }

    @Override
    public void onBackPressed() {
        cancelScan();
    }

    private void onBackClicked(View view) {
        cancelScan();
    }

    private void onFlashClicked(View view) {
        toggleFlash();
    }
}
