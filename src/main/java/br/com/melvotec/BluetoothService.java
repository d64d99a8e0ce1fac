/*
 * Keeps one GATT connection to a Bluetooth LE device for clients bound in the same process and
 * relays its events as permission-protected broadcasts. A client binds, calls initialize, sets the
 * service, notify and write characteristic UUIDs, then calls connect. The callback discovers
 * services, enables notifications on the notify characteristic and broadcasts actionConnected.
 * Values from that characteristic are copied into actionDataAvailable broadcasts under extraData,
 * and writeData sends bytes without response on the write characteristic. Disconnects and GATT
 * failures are broadcast as well, and unbinding closes the connection.
 */
package br.com.melvotec;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import common.BleUuids;

import java.util.UUID;

/***
 * Gerencia a conexão Bluetooth com os dispositivos conectados.
 */
public class BluetoothService extends Service {

	/**
	 * Ready-made UUIDs for three device kinds; the service itself uses only the UUIDs stored
	 * through the setters.
	 */
	public final static UUID rfduinoServiceUuid = BleUuids.fromShort(0x2220);

	public final static UUID rfduinoNotifyCharUuid = BleUuids.fromShort(0x2221);

	public final static UUID rfduinoWriteCharUuid = BleUuids.fromShort(0x2222);

	public final static UUID bc118ServiceUuid = UUID.fromString("bc2f4cc6-aaef-4351-9034-d66268e328f0");

	/**
	 * BC118 data characteristic: notifications and writes both use it.
	 */
	public final static UUID bc118DataCharUuid = UUID.fromString("06d1e5e7-79ad-4a71-8faa-373789f7d93c");

	/**
	 * UART GATT service
	 */
	public final static UUID uartServiceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

	/**
	 * UART notify characteristic
	 */
	public final static UUID uartNotifyCharUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	/**
	 * UART write characteristic
	 */
	public final static UUID uartWriteCharUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

	/**
	 * Client characteristic configuration uuid
	 */
	public final static UUID descriptorUuid = BleUuids.fromShort(0x2902);

	/**
	 * Ação String para transmissões de broadcast.
	 */
	public final static String actionConnected = BluetoothService.class.getName() + ".ACTION_CONNECTED";

	/**
	 * Ação String para transmissões de broadcast.
	 */
	public final static String actionDisconnected = BluetoothService.class.getName() + ".ACTION_DISCONNECTED";

	/**
	 * Ação String para transmissões de broadcast.
	 */
	public final static String actionDataAvailable = BluetoothService.class.getName() + ".ACTION_DATA_AVAILABLE";

	/**
	 * Ação String para transmissões de broadcast.
	 */
	public final static String actionBluetoothError = BluetoothService.class.getName() + ".ACTION_BLUETOOTH_ERROR";

	/**
	 * Chave do extra com os dados recebidos.
	 */
	public final static String extraData = BluetoothService.class.getName() + ".EXTRA_DATA";

	private static final String TAG = BluetoothService.class.getName();

	/**
	 * Trata os eventos GATT e os repassa como broadcasts.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			try {
				Log.d(TAG, "Gatt status changed. Status: " + status + "; New state: " + newState);
				// Connecting only starts discovery; the connected broadcast waits until
				// notifications are set up in onServicesDiscovered.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					Log.i(TAG, "Connected to Autolink Device.");
					Log.i(TAG, "Attempting to start service discovery...");
					if (bluetoothGatt != null) {
						bluetoothGatt.discoverServices();
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Log.i(TAG, "Disconnected from Autolink Device.");
					// The handle is closed and dropped, so the next connect builds a new one
					// instead of reusing the closed link.
					if (bluetoothGatt != null) {
						bluetoothGatt.close();
						bluetoothGatt = null;
					}
					// GATT_FAILURE or status 133 also sends actionBluetoothError, ahead of
					// actionDisconnected.
					if (status == BluetoothGatt.GATT_FAILURE || status == 133) {
						final String errorMessage = String.format("Gatt error. Status: %d, new state: %d", status, newState);
						Log.w(TAG, errorMessage);
						broadcastAction(actionBluetoothError);
					}
					broadcastAction(actionDisconnected);
				}
			} catch (Exception e) {
				// Exceptions are logged and reported through MainActivity.logException rather than
				// thrown out of the callback.
				Log.e(TAG, null, e);
				MainActivity.logException(getApplicationContext(), e);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// serviceUuid must be set before connecting; when the device lacks that service,
				// the method returns without broadcasting, so clients never get actionConnected.
				gattService = gatt.getService(serviceUuid);

				if (gattService == null) {
					Log.e(TAG, "Autolink Device GATT service not found!");
					return;
				}

				final BluetoothGattCharacteristic dataCharacteristic =
						gattService.getCharacteristic(characteristicUuid);

				// A missing notify characteristic or descriptor disconnects, unlike the
				// missing-service case above.
				if (dataCharacteristic == null) {
					Log.e(TAG, "Autolink Device receive characteristic not found!");
					disconnect();
					return;
				}

				final BluetoothGattDescriptor receiveConfigDescriptor =
						dataCharacteristic.getDescriptor(descriptorUuid);

				if (receiveConfigDescriptor == null) {
					Log.e(TAG, "Autolink Device receive config descriptor not found!");
					disconnect();
					return;
				}

				// Notifications need both the local flag and the descriptor write to the device;
				// actionConnected goes out right after the write is queued, not after it
				// completes.
				gatt.setCharacteristicNotification(dataCharacteristic, true);

				receiveConfigDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(receiveConfigDescriptor);

				broadcastAction(actionConnected);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				disconnect();
			}
		}

		@Override
		public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Failed reads produce no broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastCharacteristic(actionDataAvailable, characteristic);
			}
		}

		@Override
		public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastCharacteristic(actionDataAvailable, characteristic);
		}
	};

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Set during discovery and cleared by disconnect; writeData refuses to send while it is null.
	 */
	private BluetoothGattService gattService;

	/**
	 * Chosen by the client before connect; characteristicUuid both selects the notify
	 * characteristic and filters which values are broadcast.
	 */
	private UUID serviceUuid;
	private UUID characteristicUuid;
	private UUID writeCharUuid;

	public void setCharacteristicUuid(final UUID uuid) {
		characteristicUuid = uuid;
	}

	public void setWriteCharUuid(final UUID uuid) {
		writeCharUuid = uuid;
	}

	public void setServiceUuid(final UUID uuid) {
		serviceUuid = uuid;
	}

	private void broadcastAction(final String action) {
		// Only receivers holding the BLUETOOTH permission get these broadcasts.
		sendBroadcast(new Intent(action), Manifest.permission.BLUETOOTH);
	}

	private void broadcastCharacteristic(final String action,
										 final BluetoothGattCharacteristic characteristic) {
		// Values from other characteristics are dropped, and the value is copied so the extra
		// holds its own array.
		if (characteristicUuid.equals(characteristic.getUuid())) {
			final Intent intent = new Intent(action);
			final byte[] data = new byte[characteristic.getValue().length];
			System.arraycopy(characteristic.getValue(), 0, data, 0, characteristic.getValue().length);
			intent.putExtra(extraData, data);
			sendBroadcast(intent, Manifest.permission.BLUETOOTH);
		}
	}

	/**
	 * Cria um filtro de intent.
	 */
	public static IntentFilter createIntentFilter() {
		// Receivers registered with this filter hear all four actions.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(actionConnected);
		intentFilter.addAction(actionDisconnected);
		intentFilter.addAction(actionDataAvailable);
		intentFilter.addAction(actionBluetoothError);
		return intentFilter;
	}

	/***
	 * Conecta a um dispositivo Bluetooth via GATT.
	 *
	 * @param address endereço do dispositivo.
	 * @return true se a conexão for iniciada.
	 */
	public boolean connect(final String address) {
		if (bluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device.  Try to reconnect.
		if (bluetoothGatt != null && address.equals(bluetoothGatt.getDevice().getAddress())) {
			// Reuses the existing handle; the result says whether the reconnect was started.
			return bluetoothGatt.connect();
		}

		// Any other device's connection is closed first, so at most one link is held.
		disconnect();

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

		// From M on, LE transport is forced; autoConnect is false in both branches, so a direct
		// connection is attempted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		} else {
			bluetoothGatt = device.connectGatt(this, false, gattCallback);
		}
		// True only means the attempt began; the outcome arrives through the broadcasts.
		bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
		Log.d(TAG, "Trying to create a new connection.");
		return true;
	}

	/**
	 * Inicializa o serviço Bluetooth.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		// Must succeed before connect, which refuses to run with a null adapter.
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Fecha a conexão GATT e limpa o serviço de conexão
	 */
	public void disconnect() {
		if (bluetoothGatt == null) {
			return;
		}
		// Closing right after disconnecting and nulling both fields lets a later connect start
		// from scratch and makes writeData refuse until discovery runs again.
		bluetoothGatt.disconnect();
		bluetoothGatt.close();
		bluetoothGatt = null;
		gattService = null;
	}

	/**
	 * Returns false until discovery has stored the service, when writeCharUuid names no
	 * characteristic there, or when the stack does not accept the write.
	 */
	public boolean writeData(final byte[] data) {
		if (bluetoothGatt == null || gattService == null) {
			Log.w(TAG, "BluetoothGatt not initialized.");
			return false;
		}

		final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(writeCharUuid);

		if (characteristic == null) {
			Log.w(TAG, "Send characteristic not found.");
			return false;
		}

		characteristic.setValue(data);
		// Without-response writes do not wait for the device to acknowledge.
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		return bluetoothGatt.writeCharacteristic(characteristic);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// The link is dropped when clients unbind.
		disconnect();
		return super.onUnbind(intent);
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Gives same-process clients the service instance; getService is package-private, so only
	 * classes in this package can call it.
	 */
	public class LocalBinder extends Binder {
		BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}
}
