/*
 * Exposes Bluetooth LE control to the page in a WebView through methods callable from JavaScript.
 * A scan filtered on three service UUIDs reports each result to onDeviceFound. That method decodes
 * the device name, picks a module type, marks the device whose name or address matches the
 * requested one, and posts the find to the page. Connecting binds BluetoothService first;
 * onServiceConnected registers the broadcast receiver, sets UUIDs for the chosen type and calls
 * connectDeviceBle again to open the link. Incoming chunks queue in receivedData until the page
 * pulls them, and writes are paced by transferDelay. The binding flag, with wait and notifyAll on
 * the bridge's monitor, makes callers block while a bind is in progress.
 */
package br.com.melvotec;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class BleWebBridge {
    private static final String TAG = BleWebBridge.class.getName();

    private final MainActivity activity;
    /**
     * Null until setWebView is called; until then, scan results are not reported to the page.
     */
    private WebView webView;
    private BluetoothService bluetoothService;
    /**
     * Set only when a scan result matches targetName; connectDeviceBle does nothing while it is
     * null.
     */
    private BluetoothDevice targetDevice;
    private String targetName;
    /**
     * Driven by the connected and disconnected broadcasts, not by the connect call itself.
     */
    private boolean connected;
    /**
     * True from bindService until either ServiceConnection callback runs; threads waiting on this
     * object's monitor are woken when it clears.
     */
    private boolean binding;
    private boolean scanning;
    private ScanCallback scanCallback;
    /**
     * Starts as RFDUINO and is replaced by the type of the matched device; onServiceConnected
     * reads it to choose UUIDs.
     */
    private BleDeviceType deviceType;
    /**
     * Milliseconds sendBytesBle sleeps after each write: 150 in normal mode, 25 in fast mode.
     */
    private int transferDelay;

    /**
     * FIFO of raw notification chunks; synchronized because the receiver adds entries while
     * JavaScript calls remove them.
     */
    private final List<byte[]> receivedData = Collections.synchronizedList(new ArrayList<>());

    public BleWebBridge(MainActivity activity) {
        this.deviceType = BleDeviceType.RFDUINO;
        this.activity = activity;

        // If building the callback throws, scanCallback stays null and stopScanBle skips the stop
        // call.
        try {
            this.scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            };
        } catch (Exception ex) {
            Log.e(BleWebBridge.class.getName(), "Fail to initialize bluetooth handler.", ex);
            MainActivity.logException(activity.getApplicationContext(), ex);
        }

        // Starts in normal mode, with a 150 ms pause after each write.
        this.changeBleNormalTransfer();
    }

    /**
     * Runs for each scan result: it resolves a name, classifies the module, records the target and
     * notifies the page.
     */
    private void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null)
            return;

        try {
            String deviceName = device.getName();
            BleDeviceType deviceType;

            // For a device with no name, up to 23 bytes from offset 32 of the raw record are used,
            // with zero bytes skipped; a 40-byte record yields at most 8 characters.
            if (deviceName == null) {
                StringBuilder sb = new StringBuilder();
                char c;

                for (int i = 0, j = 32; i < 23 && j < scanRecord.length; i++, j++) {
                    // Each byte becomes one char, so bytes above 0x7F sign-extend to chars from
                    // U+FF80 upward.
                    c = (char) scanRecord[j];
                    if (c != 0)
                        sb.append(c);
                }

                deviceName = sb.toString();
            }

            // The generic "melvotec" name is replaced by up to 9 bytes from offsets 22 to 30 of the
            // record, again without zero bytes.
            if (Objects.equals(deviceName, "melvotec")) {
                StringBuilder sb = new StringBuilder(15);
                char c;

                for (int i = 0, j = 22; i < 9 && j < scanRecord.length; i++, j++) {
                    c = (char) scanRecord[j];
                    if (c != 0)
                        sb.append(c);
                }

                deviceName = sb.toString();
                deviceType = BleDeviceType.RFDUINO;
            } else if (deviceName.startsWith("melvotec_n302_")) {
                // Strips the 14-character prefix: "melvotec_n302_ABC " becomes "ABC".
                deviceName = deviceName.substring(14).trim();
                deviceType = BleDeviceType.NINA_B302;
            } else if (deviceName.startsWith("n302_")) {
                // Strips the 5-character prefix, so "n302_ABC" becomes "ABC".
                deviceName = deviceName.substring(5).trim();
                deviceType = BleDeviceType.NINA_B302;
            } else {
                // Any other name, including one decoded from the record, is treated as a BC118.
                deviceType = BleDeviceType.BC118;
            }

            if (deviceName == null) {
                return;
            }

            String address = device.getAddress();

            // Matches on the decoded name exactly or on the MAC address ignoring case; a later
            // matching result replaces the earlier device and type.
            if (targetName != null && (targetName.equals(deviceName) || targetName.equalsIgnoreCase(address))) {
                // found device we are looking for
                this.deviceType = deviceType;
                targetDevice = device;
            }

            if (webView != null) {
                // the advertised name is escaped so it cannot break out of the JS string literal
                String script = String.format("if (window.bleDeviceDiscovered) window.bleDeviceDiscovered('%s', %d, '%s');", address, rssi,
                        deviceName.replace("\\", "\\\\").replace("'", "\\'"));
                // The page callback is optional, because the script checks that
                // window.bleDeviceDiscovered exists; the evaluation result is ignored.
                webView.evaluateJavascript(script, null);
            }
        } catch (Exception ex) {
            Log.e(BleWebBridge.class.getName(), null, ex);
            MainActivity.logException(activity.getApplicationContext(), ex);
        }
    }

    /**
     * Registered in onServiceConnected and unregistered in resetState, so it receives broadcasts
     * only while the service is bound.
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothService.actionConnected.equals(action)) {
                connected = true;
            } else if (BluetoothService.actionDisconnected.equals(action)) {
                // A disconnect discards chunks the page has not pulled yet.
                receivedData.clear();
                connected = false;

                // GPS is stopped only while the activity is not in the foreground.
                if (!activity.isResumed())
                    activity.getGpsHelper().stop();
            } else if (BluetoothService.actionDataAvailable.equals(action)) {
                byte[] data = intent.getByteArrayExtra(BluetoothService.extraData);
                receivedData.add(data);
            } else if (BluetoothService.actionBluetoothError.equals(action)) {
                // nothing
            } else {
                Log.w(TAG, "Unknown action received: " + action);
            }
        }
    };

    /**
     * Unregisters the receiver only when bluetoothService is set, because the receiver is
     * registered in the same callback that sets it. It also clears the target, so a new scan with
     * a name is needed before reconnecting; deviceType is kept.
     */
    private void resetState() {
        if (bluetoothService != null) {
            activity.unregisterReceiver(serviceReceiver);
        }

        receivedData.clear();
        bluetoothService = null;
        connected = false;
        targetName = null;
        targetDevice = null;
        binding = false;

        if (!activity.isResumed())
            activity.getGpsHelper().stop();
    }

    @JavascriptInterface
    public boolean changeBleFastTransfer() {
        transferDelay = 25;
        Log.i(TAG, "Changed to BLE fast transfer.");
        return true;
    }

    @JavascriptInterface
    public boolean changeBleNormalTransfer() {
        transferDelay = 150;
        Log.i(TAG, "Changed to BLE normal transfer.");
        return true;
    }

    @JavascriptInterface
    public void connectDeviceBle() {
        if (targetDevice == null) {
            Log.w(TAG, "No device to connect.");
            return;
        }

        try {
            if (bluetoothService == null) {
                if (!binding) {
                    binding = true;
                    Intent intent = new Intent(activity, BluetoothService.class);
                    // Binding is asynchronous; the connection happens on the second call, made
                    // from onServiceConnected.
                    activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    synchronized (this) {
                        // The loop re-checks the flag after each wake-up. An InterruptedException
                        // ends the wait and is logged by the outer catch.
                        while (binding)
                            wait();
                    }
                    // If the service disconnected during the wait, resetState cleared
                    // targetDevice, so this retry only logs and returns.
                    connectDeviceBle();
                }
            } else if (bluetoothService.initialize()) {
                if (targetDevice != null)
                    bluetoothService.connect(targetDevice.getAddress());
            }
        } catch (Exception ex) {
            Log.e(BleWebBridge.class.getName(), null, ex);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // On API 33 and later a receiver must declare an export flag; NOT_EXPORTED limits it
            // to broadcasts sent from within the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(serviceReceiver, BluetoothService.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(serviceReceiver, BluetoothService.createIntentFilter());
            }

            bluetoothService = ((BluetoothService.LocalBinder) service).getService();
            // Clears the flag before notifyAll so that waiting threads leave their loops.
            binding = false;

            synchronized (BleWebBridge.this) {
                BleWebBridge.this.notifyAll();
            }

            if (bluetoothService != null) {
                // BC118 uses one characteristic for both notify and write; the other two types use
                // separate characteristics.
                switch (deviceType) {
                    case RFDUINO -> {
                        bluetoothService.setCharacteristicUuid(BluetoothService.rfduinoNotifyCharUuid);
                        bluetoothService.setWriteCharUuid(BluetoothService.rfduinoWriteCharUuid);
                        bluetoothService.setServiceUuid(BluetoothService.rfduinoServiceUuid);
                    }
                    case BC118 -> {
                        bluetoothService.setCharacteristicUuid(BluetoothService.bc118DataCharUuid);
                        bluetoothService.setWriteCharUuid(BluetoothService.bc118DataCharUuid);
                        bluetoothService.setServiceUuid(BluetoothService.bc118ServiceUuid);
                    }
                    case NINA_B302 -> {
                        bluetoothService.setCharacteristicUuid(BluetoothService.uartNotifyCharUuid);
                        bluetoothService.setWriteCharUuid(BluetoothService.uartWriteCharUuid);
                        bluetoothService.setServiceUuid(BluetoothService.uartServiceUuid);
                    }
                }

                // The second pass finds bluetoothService set, so it initializes and connects.
                connectDeviceBle();
            } else {
                resetState();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            resetState();
            // Set again after resetState, with a notifyAll, so threads waiting in connectDeviceBle
            // or disconnectBle do not block forever.
            binding = false;

            synchronized (BleWebBridge.this) {
                BleWebBridge.this.notifyAll();
            }
        }
    };

    @JavascriptInterface
    public void disconnectBle() {
        // Waits for a pending bind to finish so that unbindService is called on an established
        // binding; an interrupt ends the wait silently.
        if (binding)
            synchronized (this) {
                try {
                    while (binding)
                        wait();
                } catch (InterruptedException ignored) {
                }
            }

        stopScanBle();

        if (bluetoothService != null) {
            // Unbinds only when a service was obtained; resetState then unregisters the receiver.
            activity.unbindService(serviceConnection);
        }

        resetState();
    }

    @JavascriptInterface
    public void enableBluetooth() {
        try {
            // Opens the system Bluetooth settings screen rather than turning the adapter on
            // directly.
            Intent enableBluetooth = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            activity.startActivity(enableBluetooth);
        } catch (Exception ex) {
            Log.e(BleWebBridge.class.getName(), null, ex);
            MainActivity.logException(activity.getApplicationContext(), ex);
        }
    }

    @JavascriptInterface
    public boolean isBluetoothAuthorized() {
        // Returns false at the first permission not granted; an empty permission list gives true.
        for (String s : MainActivity.bluetoothPermissions)
            if (ContextCompat.checkSelfPermission(activity, s) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

        return true;
    }

    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Devices without Bluetooth have no default adapter.
        if (adapter == null)
            return false;

        return adapter.isEnabled();
    }

    /**
     * Has a side effect: it tries to turn the adapter on if it is off. A failure is logged and the
     * adapter is still returned.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();

        try {
            if (!adapter.isEnabled())
                adapter.enable();
        } catch (Exception ex) {
            String message = "Fail to enable bluetooth adapter.";
            Log.e(TAG, message, ex);
            MainActivity.logExceptionWithMessage(activity.getApplicationContext(), ex, message);
        }

        return adapter;
    }

    @JavascriptInterface
    public String pullBytesBle() {
        if (receivedData.isEmpty())
            return null;

        byte[] data = receivedData.remove(0);
        StringBuilder sb = new StringBuilder(data.length * 2);

        for (byte b : data)
            sb.append(String.format("%02x", b));

        return sb.toString();
    }

    @JavascriptInterface
    public String pullDataBle() {
        // Returns null while disconnected, even if chunks are queued.
        if (!connectedBle())
            return null;

        if (receivedData.isEmpty())
            return null;

        // recuperar os dados recebidos
        byte[] data = receivedData.remove(0);
        // A multibyte character split across two chunks decodes to replacement characters.
        return new String(data, StandardCharsets.UTF_8);
    }

    @JavascriptInterface
    @SuppressLint("MissingPermission")
    public void scanDeviceBle(String name) {
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();

            if (!scanning) {
                if (name != null) {
                    targetName = name;
                }

                // check if the bluetooth function is available
                BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();

                if (bluetoothLeScanner != null) {
                    // Uses low latency while the activity is in the foreground and low power
                    // otherwise.
                    int mode = activity.isResumed() ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER;

                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(mode)
                            .build();

                    // A result passes if it matches any one of the three service UUIDs.
                    List<ScanFilter> filters = new ArrayList<>();

                    filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BluetoothService.rfduinoServiceUuid.toString())).build());
                    filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BluetoothService.bc118ServiceUuid.toString())).build());
                    filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BluetoothService.uartServiceUuid.toString())).build());

                    bluetoothLeScanner.startScan(filters, settings, scanCallback);
                    // Set only after startScan returns; if the LE scanner is unavailable, the flag
                    // stays false and a later call tries again.
                    scanning = true;
                } else {
                    Log.w(TAG, "Cannot start scan for devices, the BLE is not ready.");
                }
            } else {
                // apenas descarregar o buffer
                adapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
            }
        } catch (Exception ex) {
            Log.e(BleWebBridge.class.getName(), null, ex);
            MainActivity.logException(activity.getApplicationContext(), ex);
        }
    }

    @JavascriptInterface
    public synchronized boolean sendBytesBle(byte[] data) {
        try {
            if (connectedBle()) {
                bluetoothService.writeData(data);
                try {
                    Thread.sleep(transferDelay);
                } catch (InterruptedException ignored) {
                }
                return true;
            }

            return false;
        } catch (Exception ex) {
            Log.e(BleWebBridge.class.getName(), null, ex);
            return false;
        }
    }

    @JavascriptInterface
    public boolean sendDataBle(String str) {
        try {
            return sendBytesBle(str.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            Log.e(BleWebBridge.class.getName(), null, ex);
            return false;
        }
    }

    @JavascriptInterface
    @SuppressLint("MissingPermission")
    public void stopScanBle() {
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();

            // The stop call is made only while the adapter is on.
            if (adapter != null && adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON) {
                if (adapter.getBluetoothLeScanner() != null && scanCallback != null) {
                    adapter.getBluetoothLeScanner().stopScan(scanCallback);
                }
            }

            // The 500 ms sleep blocks the caller, and the flag is cleared even when the stop call
            // was skipped.
            if (scanning) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }

                scanning = false;
            }
        } catch (Exception ex) {
            Log.e(BleWebBridge.class.getName(), null, ex);
            MainActivity.logException(activity.getApplicationContext(), ex);
        }
    }

    @JavascriptInterface
    public boolean supportBle() {
        try {
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            return packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception ex) {
            Log.e(BleWebBridge.class.getName(), null, ex);
            return false;
        }
    }

    @JavascriptInterface
    public boolean connectedBle() {
        // Requires a connection confirmed by broadcast and a successful initialize(), which runs
        // on every check.
        if (connected && bluetoothService != null && bluetoothService.initialize()) {
            return true;
        }

        return false;
    }

    @JavascriptInterface
    public boolean dataAvailable() {
        return !receivedData.isEmpty();
    }

    @JavascriptInterface
    public boolean deviceFoundBle() {
        // True once a scan has matched the target, until resetState clears it.
        return targetDevice != null;
    }

    @JavascriptInterface
    public String getDeviceType() {
        // Returns the type of the last matched device, or RFDUINO if none has matched.
        return deviceType == null ? null : deviceType.name();
    }

    @JavascriptInterface
    public boolean isScanningBle() {
        return scanning;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void requestBluetoothPermission() {
        final String[] permissions = MainActivity.bluetoothPermissions.toArray(new String[MainActivity.bluetoothPermissions.size()]);
        // The result arrives at the activity with request code 5.
        ActivityCompat.requestPermissions(activity, permissions, 5);
    }
}
