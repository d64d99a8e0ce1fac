/*
 * Hosts the web client in a WebView and connects it to the native side. onCreate starts Sentry,
 * the GPS helper, the notification channel and the sync account, then registers the two JavaScript
 * bridges before it loads the page. Camera screens start through startScreen, which can park an
 * intent in pendingScreen until onRequestPermissionsResult. Their results come back through
 * onActivityResult and are pushed into the page. The static helpers run uploads on one background
 * thread and build Sentry events that carry device facts.
 */
package br.com.melvotec;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import app.diagnostics.ContextInfoCollector;
import app.executor.ExecutorConfig;
import app.executor.ExecutorProvider;
import app.sync.SessionSyncAdapter;
import common.Strings;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.protocol.Message;
import utils.AppUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Shows the web client and gives it the native parts: "Ble" for Bluetooth LE and "Melvotec" for
 * storage, the barcode and photo screens and the push token. Screen results reach the page as
 * window.onNativeResult(resultCode, value, extras).
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getName();

    /**
     * Location on every version: the GPS needs it, and before Android 12 so do BLE scans. From
     * Android 12 scanning and connecting have their own permissions too.
     */
    public static final List<String> bluetoothPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION)
            : Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION);

    /**
     * The account type and authority that the sync framework pairs; the sync tests look the
     * account up by these same strings.
     */
    private static final String ACCOUNT_TYPE = "br.com.melvotec.account";
    private static final String SYNC_AUTHORITY = "br.com.melvotec.sync";
    /**
     * 60 * 60 = 3600 seconds, so the periodic sync asks for one run an hour.
     */
    private static final long SYNC_INTERVAL_SECONDS = 60 * 60;
    /**
     * Tags the camera permission dialog, so onRequestPermissionsResult can tell it apart from
     * other permission requests.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 6;
    /**
     * Tags every screen started for a result; onActivityResult ignores any other request code.
     */
    private static final int SCREEN_REQUEST = 7;

    /**
     * One thread, so two syncs never upload the same entry at once.
     */
    private static final ExecutorService syncExecutor = ExecutorProvider.getFactory()
            .newSingleThread(runnable -> new Thread(runnable, "sync"), new ExecutorConfig());

    private WebView webView;
    private BleWebBridge bleBridge;
    private GpsHelper gpsHelper;
    /**
     * The screen waiting on the camera permission. Only one is kept: a second request made before
     * the answer replaces the first.
     */
    private Intent pendingScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty DSN leaves Sentry off, so reports are dropped until one is set.
        Sentry.init(options -> options.setDsn(getString(Strings.sentryDsn)));

        // Built before any lifecycle callback that uses it, since onResume always follows
        // onCreate.
        gpsHelper = new GpsHelper(this);
        createNotificationChannel();
        // Runs on every launch; the account and its sync settings are set only the first time.
        addSyncAccount();

        webView = new WebView(this);
        setContentView(webView);
        // Applied before loadUrl, so script and DOM storage are already on when the page starts.
        AppUtils.configureSettings(webView.getSettings());

        bleBridge = new BleWebBridge(this);
        bleBridge.setWebView(webView);
        // The page sees these objects as window.Ble and window.Melvotec; only their
        // @JavascriptInterface methods are callable from script.
        webView.addJavascriptInterface(bleBridge, "Ble");
        webView.addJavascriptInterface(this, "Melvotec");

        final String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : getString(Strings.webUrl) + "?locale=" + AppUtils.getLanguage(getResources()));
    }

    /**
     * A tapped notification brings the page of its "url" extra.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then see the new extras, not the ones the activity was first
        // started with.
        setIntent(intent);
        final String url = intent.getStringExtra("url");
        // An intent without a url keeps the page that is already shown.
        if (url != null)
            webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GpsHelper.start does not check the permission itself, so the check here keeps
        // requestLocationUpdates from throwing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            gpsHelper.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A connected device keeps the GPS on; BleWebBridge stops it on the disconnect.
        if (!bleBridge.connectedBle())
            gpsHelper.stop();
    }

    /**
     * Gives other code the same helper that onResume and onPause drive, so starts and stops all
     * act on one listener.
     */
    public GpsHelper getGpsHelper() {
        return gpsHelper;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8. Creating the channel again with the
        // same id on a later launch does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("HIGH_IMPORTANCE_NOTIFICATION_CHANNEL",
                    getString(Strings.appName), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private void addSyncAccount() {
        // The account is named after the app, so every launch builds an equal Account.
        final Account account = new Account(getString(Strings.appName), ACCOUNT_TYPE);
        // False when the account is already there.
        if (AccountManager.get(this).addAccountExplicitly(account, null, null)) {
            // Marks the account syncable, lets the framework sync it on its own, and asks for a
            // run every hour. These run only when the account is new.
            ContentResolver.setIsSyncable(account, SYNC_AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, SYNC_AUTHORITY, true);
            ContentResolver.addPeriodicSync(account, SYNC_AUTHORITY, Bundle.EMPTY, SYNC_INTERVAL_SECONDS);
        }
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        // apply writes in the background. MELVOTEC_DB is the same store from which the sync
        // uploads the NativeSync entries.
        getSharedPreferences("MELVOTEC_DB", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    @JavascriptInterface
    public String getItem(String key) {
        // A missing key returns null, which the page receives as null.
        return getSharedPreferences("MELVOTEC_DB", Context.MODE_PRIVATE).getString(key, null);
    }

    @JavascriptInterface
    public void scanBarcode(String type) {
        // BARCODE_TYPE names the symbology, such as "CODE_39", "QR_CODE" or
        // "CODE_2_5_INTERLEAVED".
        startScreen(new Intent(this, BarcodeActivity.class).putExtra("BARCODE_TYPE", type));
    }

    @JavascriptInterface
    public void scanBarcodeOne() {
        startScreen(new Intent(this, BarcodeOneActivity.class));
    }

    @JavascriptInterface
    public void takePicture(String type) {
        // valueOf throws IllegalArgumentException for a name that is not a CameraType, before any
        // screen starts.
        startScreen(new Intent(this, CameraActivity.class).putExtra("cameraType", CameraActivity.CameraType.valueOf(type)));
    }

    @JavascriptInterface
    public String getToken() {
        return MelvotecFirebaseMessagingService.getToken();
    }

    /**
     * The camera screens open once the camera permission is granted.
     */
    private void startScreen(Intent intent) {
        // Every screen starts with SCREEN_REQUEST, so all of their results reach onActivityResult
        // through one branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(intent, SCREEN_REQUEST);
        } else {
            pendingScreen = intent;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the dialog is dismissed without an answer, so the length
        // check comes before reading grantResults[0].
        if (requestCode == CAMERA_PERMISSION_REQUEST && pendingScreen != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startActivityForResult(pendingScreen, SCREEN_REQUEST);
        // Cleared whatever the answer, so a denied or dismissed request never launches the screen
        // later.
        pendingScreen = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes belong to other flows and must not reach the page.
        if (requestCode != SCREEN_REQUEST)
            return;

        // The barcode, the photo's uri or the capture error, whichever the screen returned.
        String value = null;
        if (data != null) {
            // The precedence is a barcode extra, then the result's data uri, then the camera error
            // text. A result with none of these sends null.
            if (data.getStringExtra("barcode") != null)
                value = data.getStringExtra("barcode");
            else if (data.getData() != null)
                value = data.getData().toString();
            else
                value = data.getStringExtra("errorCaptureCamera");
        }

        // The result's extras as a JSON object, a File as its path.
        final Map<String, Object> extras = new HashMap<>();
        // The extras include the barcode again, so the page gets it both as the value and under
        // its own key.
        final Bundle bundle = data == null ? null : data.getExtras();
        if (bundle != null)
            for (String key : bundle.keySet()) {
                final Object extra = bundle.get(key);
                // A File is turned into its path string before the map is handed to JSONObject.
                extras.put(key, extra instanceof File ? ((File) extra).getPath() : extra);
            }

        // For example, a barcode screen that finishes with code 13 and barcode LI123456789 runs
        // window.onNativeResult(13, "LI123456789", {"barcode":"LI123456789"}). quote turns the
        // value into a JavaScript string literal, and the guard skips pages that define no
        // handler.
        webView.evaluateJavascript("if (window.onNativeResult) window.onNativeResult(" + resultCode + ", "
                + (value == null ? "null" : JSONObject.quote(value)) + ", " + new JSONObject(extras) + ");", null);
    }

    /**
     * Uploads the pending NativeSync entries off the calling thread.
     */
    public static void syncData(Context context, SharedPreferences prefs) {
        // Returns at once. The single-thread executor runs queued syncs one after another, never
        // in parallel.
        syncExecutor.execute(() -> SessionSyncAdapter.syncPendingData(context, prefs));
    }

    /**
     * An error report carrying the app and device facts.
     */
    public static SentryEvent createSentryEvent(Context context) {
        final SentryEvent event = new SentryEvent();
        try {
            // If collecting fails, the error is logged and the event is still returned, only
            // without extras.
            event.setExtras(ContextInfoCollector.collect(context));
        } catch (Exception e) {
            Log.e(TAG, null, e);
        }
        return event;
    }

    public static void logException(Context context, Throwable e) {
        // A null message sends the throwable with no extra text.
        logExceptionWithMessage(context, e, null);
    }

    public static void logExceptionWithMessage(Context context, Throwable e, String message) {
        final SentryEvent event = createSentryEvent(context);
        event.setThrowable(e);
        if (message != null) {
            final Message sentryMessage = new Message();
            sentryMessage.setMessage(message);
            event.setMessage(sentryMessage);
        }
        Sentry.captureEvent(event);
    }
}
