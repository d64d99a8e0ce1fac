/*
 * Shows a Code 39 camera scanner under a web page that supplies the on-screen controls, and
 * finishes when a label is read or the page asks to leave. The page is loaded from a string
 * resource with the current language appended. It reaches the activity through the BarcodeOne
 * JavaScript bridge, whose two methods finish with result 17 for cancel and 18 for manual entry. A
 * value of "LI" plus nine digits finishes with result 16 and a "barcode" extra. Camera start,
 * pause and release follow the scanning and surfaceReady flags, as set by the activity lifecycle
 * and the surface callbacks.
 */
package br.com.melvotec;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import common.Ids;
import common.Layouts;
import common.Strings;
import utils.AppUtils;
import utils.ScreenUtils;
import model.ScreenInfo;

import java.util.regex.Pattern;

public class BarcodeOneActivity extends AppCompatActivity {

    private static final String TAG = BarcodeActivity.class.getSimpleName();

    private SurfaceView previewSurface;

    /**
     * Defaults that apply only until initViews stores the screen size.
     */
    private int previewWidth = 1080;
    private int previewHeight = 1920;

    private CameraSource scanner;
    private BarcodeDetector barcodeDetector;
    private Detector.Processor detectorProcessor;

    /**
     * startScanner needs scanning false and surfaceReady true; the surface callbacks and failures
     * keep them current.
     */
    private boolean scanning = false;
    private boolean surfaceReady = false;

    private WebView webView;

    /**
     * Language string sent to the page as its locale query parameter.
     */
    private String locale;

    private void initViews() {
        setContentView(Layouts.barcodeOne);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        locale = AppUtils.getLanguage(getResources());

        webView = findViewById(Ids.webView);
        // Fully transparent background, so whatever lies behind the page in the layout stays
        // visible where the page draws nothing.
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        // The language is appended as ?locale=, so a language of pt loads the resource URL
        // followed by ?locale=pt.
        webView.loadUrl(getResources().getString(Strings.webUrl) + "?locale=" + locale);

        final WebSettings settings = webView.getSettings();
        AppUtils.configureSettings(settings);

        // Hardware or software layer, depending on what AppUtils reports for this device.
        if (!AppUtils.shouldUseSoftwareLayer()) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // From API N the request object is delivered, while older versions only call the string
        // overload, so each branch installs the matching client.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // file links stay inside the WebView, and any other scheme goes to whatever
                    // activity handles ACTION_VIEW; returning true stops the WebView from loading
                    // the URL itself.
                    if (request.getUrl().getScheme().equals("file")) {
                        view.loadUrl(request.getUrl().toString());
                    } else {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    }
                    return true;
                }
            });
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Same routing as above, with the scheme parsed from the URL string.
                    if(Uri.parse(url).getScheme().equals("file")) {
                        view.loadUrl(url);
                    } else {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    return true;
                }
            });
        }

        previewSurface = findViewById(Ids.preview);
        previewSurface.setZOrderMediaOverlay(true);

        // Page scripts call BarcodeOne.backBarcode() and BarcodeOne.insertCodeManual(); only
        // methods annotated @JavascriptInterface are reachable from the page.
        webView.addJavascriptInterface(this, "BarcodeOne");

        final ScreenInfo screenInfo = ScreenUtils.screenInfo(this);

        previewWidth = screenInfo.width();
        previewHeight = screenInfo.height();

        // Replaced when startScanner first builds a scanner, because the scanner is null then.
        setupDetector();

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
                surfaceReady = false;
                stopScanner();
            }
        });
    }

    @JavascriptInterface
    public void backBarcode() {
        cancelScan();
    }

    @JavascriptInterface
    public void insertCodeManual() {
        cancelWithManualEntry();
    }

    private void cancelScan() {
        final Intent intent = new Intent();
        // Result 17 with no data, sent for a cancel from the page or the back key.
        setResult(17, intent);
        finish();
    }

    private void setupDetector() {
        // Releases the detector built before, if any; one already released with its scanner ignores it.
        if (barcodeDetector != null)
            barcodeDetector.release();
        // Only Code 39 is decoded here, whatever the starting intent holds.
        barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).setBarcodeFormats(Barcode.CODE_39).build();
        detectorProcessor = new Detector.Processor() {
            @Override
            public void receiveDetections(Detector.Detections detections) {
                if (detections != null) {
                    final SparseArray items = detections.getDetectedItems();

                    if (items.size() > 0) {
                        final Barcode barcode = (Barcode)items.valueAt(0);

                        // The whole value must be LI plus nine digits, for example LI000000001;
                        // anything else is ignored and scanning continues.
                        if (Pattern.compile("LI(\\d{9})$").matcher(barcode.displayValue).matches()) {
                            final Intent intent = new Intent();
                            intent.putExtra("barcode", barcode.displayValue);
                            // Result 16 carries the scanned value under "barcode".
                            setResult(16, intent);
                            finish();
                        }
                    }
                }
            }

            @Override
            public void release() {
                detectorProcessor = null;
            }
        };
        barcodeDetector.setProcessor(detectorProcessor);
    }

    /**
     * Needs barcodeDetector built first; the preview size takes the screen height as its width and
     * the screen width as its height.
     */
    private CameraSource createScanner() {
        return new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(15f)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(previewHeight, previewWidth)
                .build();
    }

    private void cancelWithManualEntry() {
        final Intent intent = new Intent();
        setResult(18, intent);
        finish();
    }

    /**
     * Stops the camera but keeps the scanner, so onResume restarts it without rebuilding the
     * detector.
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
     * Runs from onResume and surfaceCreated, and only the later of the two starts the source; a
     * null scanner, left by stopScanner, is rebuilt with a fresh detector.
     */
    private void startScanner(final SurfaceHolder holder) {
        synchronized (this) {
            if (!scanning && surfaceReady) {
                try {
                    // Set before starting so another call is skipped; both failure paths reset it
                    // so a later call can retry.
                    scanning = true;

                    if (scanner == null) {
                        setupDetector();
                        scanner = createScanner();
                    }

                    scanner.start(holder);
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
     * Releases the source; the finally block nulls it even when stop or release throws.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtils.applyImmersive(this);

        // Immersive mode is applied before the layout is inflated.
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
        // Restarts after a pause; on first launch it does nothing until the surface exists.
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
            ScreenUtils.applyImmersive(this);
        }
    }

    @Override
    public void onBackPressed() {
        cancelScan();
    }
}
