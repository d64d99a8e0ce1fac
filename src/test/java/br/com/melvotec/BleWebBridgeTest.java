/*
 * Exercises the bridge that MainActivity puts on its WebView as "Ble" by calling its methods
 * directly, with Robolectric standing in for the Bluetooth adapter, LE scanner and GATT client.
 * Each test gets a fresh, fully set-up activity; the fields read the page and the bridge from it.
 * The advertise helper feeds fake scan results into the callback the bridge registered, so a scan
 * must be started first. The connect helper binds BluetoothService, finds and connects to the
 * target, offers a UART service and brings the link up. Results are checked through the bridge's
 * getters and the last JavaScript the page evaluated.
 */
package br.com.melvotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Calls the bridge that MainActivity registers as "Ble", as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public class BleWebBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() drives the activity through create, start and resume, so the WebView and its bridges
     * exist before the fields below read them; field initialisers run in order, which is why page
     * and ble come after activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ShadowWebView page = MainActivityTest.page(activity);
    private final BleWebBridge ble = (BleWebBridge) page.getJavascriptInterface("Ble");
    /**
     * The shadowed adapter whose LE scanner holds the callbacks that advertise feeds.
     */
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();

    /**
     * These three objects are shared by uart() and the tests, so a test can change a
     * characteristic's value or read the descriptor after connect has used them.
     */
    private final BluetoothGattCharacteristic notifyChar = characteristic(BluetoothService.uartNotifyCharUuid);
    private final BluetoothGattCharacteristic writeChar = characteristic(BluetoothService.uartWriteCharUuid);
    /**
     * Permissions 0; after a connect, its value shows whether notifications were switched on.
     */
    private final BluetoothGattDescriptor config = new BluetoothGattDescriptor(BluetoothService.descriptorUuid, 0);

    /**
     * Both characteristics get the same notify and write-without-response properties, so only the
     * UUID tells them apart to the code under test.
     */
    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /**
     * Bridge and service callbacks are posted to the main looper; they run only when this drains
     * it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reports an advertisement with the given name, and text at an offset of its record. */
    private BluetoothDevice advertise(String address, String name, int offset, String text) {
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // 62 zero bytes with the text copied in as ASCII from the offset, e.g. "RFD123456" at 22
        // fills bytes 22 to 30; an empty text copies nothing. The byte count is text.length(),
        // which holds because ASCII gives one byte per character.
        final byte[] record = new byte[62];
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, record, offset, text.length());
        // Takes the first registered callback; with no active scan the iterator is empty and
        // next() throws, so scanDeviceBle must come first.
        final ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The RSSI of -60 is what assertReported expects in the reported script.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L));
        return device;
    }

    /**
     * Compares the whole script exactly; a null type skips the device type check, which is only
     * meaningful once the target has matched.
     */
    private void assertReported(String address, String name, String type) {
        assertEquals(String.format("if (window.bleDeviceDiscovered) window.bleDeviceDiscovered('%s', -60, '%s');", address, name),
                page.getLastEvaluatedJavascript());
        if (type != null)
            assertEquals(type, ble.getDeviceType());
    }

    @Test
    public void scanParsesNamesAndFindsTheTarget() {
        // No LE scanner yet (airplane mode here): nothing starts, so a later call starts the scan.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // With the scanner absent, this call leaves the bridge not scanning instead of failing.
        ble.scanDeviceBle("ABC");
        assertFalse(ble.isScanningBle());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // Once airplane mode is off, the same call starts one scan carrying three filters.
        ble.scanDeviceBle("ABC");
        final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());
        assertEquals(3, scanner.getActiveScans().get(0).scanFilters().size());
        assertTrue(ble.isScanningBle());

        // The advertised name is replaced by the text found in the record at offset 22.
        advertise("00:11:22:33:44:01", "melvotec", 22, "RFD123456");
        assertReported("00:11:22:33:44:01", "RFD123456", null);
        // A name carrying the "n302_" marker is reported by the part after it, so "n302_XYZ"
        // becomes "XYZ".
        advertise("00:11:22:33:44:02", "n302_XYZ", 0, "");
        assertReported("00:11:22:33:44:02", "XYZ", null);
        // A name without the marker goes to the page unchanged.
        advertise("00:11:22:33:44:03", "Leitor", 0, "");
        assertReported("00:11:22:33:44:03", "Leitor", null);
        // With no advertised name, the text at offset 32 of the record is reported.
        advertise("00:11:22:33:44:04", null, 32, "SEMNOME");
        assertReported("00:11:22:33:44:04", "SEMNOME", null);
        // None of the names so far is the target "ABC", so nothing counts as found yet.
        assertFalse(ble.deviceFoundBle());
        // The marker form reduces to "ABC", matching the target and setting the type to NINA_B302.
        advertise("00:11:22:33:44:05", "melvotec_n302_ABC", 0, "");
        assertReported("00:11:22:33:44:05", "ABC", "NINA_B302");
        assertTrue(ble.deviceFoundBle());

        // Stopping both clears the flag and removes the scan from the scanner.
        ble.stopScanBle();
        assertFalse(ble.isScanningBle());
        assertTrue(scanner.getActiveScans().isEmpty());

        // By address, ignoring case; a nameless device is a BC118.
        ble.scanDeviceBle("00:11:22:33:44:0a");
        // The upper-case address matches the lower-case target given above.
        advertise("00:11:22:33:44:0A", null, 32, "X");
        assertReported("00:11:22:33:44:0A", "X", "BC118");
    }

    /** Scans for ABC, connects through BluetoothService and returns its GATT client. */
    private BluetoothGatt connect(BluetoothGattService offered) {
        // A service instance built directly, so the test can hand its binder out as the result of
        // binding.
        final BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        // Makes bindService for this intent connect to the instance above instead of starting a
        // real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(activity, BluetoothService.class),
                new ComponentName(activity, BluetoothService.class), service.onBind(null));
        // The scan must be running for advertise to find a callback, and the target found for
        // connectDeviceBle to have a device.
        ble.scanDeviceBle("ABC");
        final BluetoothDevice device = advertise("00:11:22:33:44:05", "melvotec_n302_ABC", 0, "");
        ble.connectDeviceBle();
        // Runs the posted binding and connection work, so a GATT client exists on the device.
        idle();
        final BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Added before the link comes up so that service discovery after the connection finds it.
        shadowOf(gatt).addDiscoverableService(offered);
        // Reports the link as up; the idle that follows runs discovery and the descriptor write.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    /**
     * With false, only the write characteristic is offered, letting a test see the connection give
     * up.
     */
    private BluetoothGattService uart(boolean withNotifyChar) {
        final BluetoothGattService service = new BluetoothGattService(BluetoothService.uartServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Each test has its own instance, so the descriptor is attached once per test whichever
        // branch runs.
        notifyChar.addDescriptor(config);
        if (withNotifyChar)
            service.addCharacteristic(notifyChar);
        service.addCharacteristic(writeChar);
        return service;
    }

    /**
     * Actions of every broadcast sent so far, in the order they went out.
     */
    private List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void connectsWithNotificationsOnAndDisconnects() {
        // Sending with no connection returns false.
        assertFalse(ble.sendDataBle("hi"));
        connect(uart(true));
        // Connecting wrote the enable-notification value into the notify characteristic's
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        assertTrue(ble.connectedBle());

        // Disconnecting also clears the found target and unbinds the service connection once.
        ble.disconnectBle();
        assertFalse(ble.connectedBle());
        assertFalse(ble.deviceFoundBle());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void reconnectsAfterTheLinkDrops() {
        final BluetoothDevice device = connect(uart(true)).getDevice();
        // The link drops without the bridge asking for it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertFalse(ble.connectedBle());
        // A new connect opens a second GATT client on the same device instead of reusing the
        // first.
        ble.connectDeviceBle();
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void missingCharacteristicDisconnects() {
        // Without the notify characteristic the connection closes its GATT client and the bridge
        // reports not connected.
        final BluetoothGatt gatt = connect(uart(false));
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(ble.connectedBle());
    }

    @Test
    public void status133BroadcastsTheErrorThenTheDisconnect() {
        final BluetoothGatt gatt = connect(uart(true));
        // Status 133 is fed straight into the GATT callback, not through the device shadow.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        final List<String> actions = broadcasts();
        // Only the last two broadcasts are compared: the error must come before the disconnect.
        assertEquals(List.of(BluetoothService.actionBluetoothError, BluetoothService.actionDisconnected),
                actions.subList(actions.size() - 2, actions.size()));
        // The bridge learns of the disconnect only once the looper runs.
        idle();
        assertFalse(ble.connectedBle());
    }

    @Test
    public void sendsAndReceives() {
        final BluetoothGatt gatt = connect(uart(true));
        // Sending returns true and writes the UTF-8 bytes without response.
        assertTrue(ble.sendDataBle("hi"));
        assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, writeChar.getWriteType());

        final byte[] value = {0x0A, (byte) 0xFF};
        notifyChar.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyChar);
        value[0] = 0; // the queued packet is a copy
        notifyChar.setValue("ok".getBytes(StandardCharsets.UTF_8));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyChar);
        writeChar.setValue(new byte[] {1});
        // A change on the write characteristic queues nothing: only the two notify packets are
        // pulled below.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, writeChar);
        idle();

        // Packets come out in arrival order; pullBytesBle gives lower-case hex, so 0x0A, 0xFF is
        // "0aff", and the zeroed source byte does not show.
        assertEquals("0aff", ble.pullBytesBle());
        assertEquals("ok", ble.pullDataBle());
        // Once both packets are pulled the queue is empty: dataAvailable is false and pullBytesBle
        // returns null.
        assertFalse(ble.dataAvailable());
        assertNull(ble.pullBytesBle());
    }

    @Test
    public void permissionsFollowTheGrants() {
        assertFalse(ble.isBluetoothAuthorized());
        // The request goes out with request code 5.
        ble.requestBluetoothPermission();
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Grants exactly the permissions that request named, which is enough for the bridge to
        // report authorised.
        shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(ble.isBluetoothAuthorized());
        // With what was asked granted, the resumed app keeps the GPS on.
        controller.pause().resume();
        // Resuming registered at least one location update listener.
        assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }
}
