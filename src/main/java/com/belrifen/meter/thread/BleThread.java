/*
 * A looper thread that runs queued Bluetooth work: a scan start, and frame writes that carry the
 * meter index in arg1 and the bytes in the "data" bundle entry. The scan callback keeps only
 * devices with the two known names. It adds unknown ones to Config.meters and saves the list, then
 * opens a GATT connection to any meter that is disconnected.
 */
package com.belrifen.meter.thread;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.service.BluetoothService;

/**
 * Talks to the meters: scans for them, connects them and writes the screens' frames.
 * Replies come back through Config.bluetoothService.
 */
public class BleThread extends HandlerThread implements Handler.Callback {
	private final Context context;

	public BleThread(Context context) {
		super("BleThread");
		this.context = context;
	}

	public Handler getHandler() {
		// A new Handler is made on each call, and all of them feed this thread's queue. getLooper
		// is only valid once the thread has started.
		return new Handler(getLooper(), this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case Config.BLE_SCAN_START:
			// Devices that are found arrive in scanCallback.
			Config.bluetoothAdapter.startLeScan(scanCallback);
			break;
		case Config.WRITE_BLE_DATA:
		case Config.WRITE_BLE_DATA_NO_RETURN:
			// A meter that is not connected drops the frame; the screens time out on their own.
			Config.meter meter = Config.meters.get(msg.arg1);
			if (meter.connectionState == Config.CONNECTED && meter.mGattWrite != null) {
				meter.mGattWrite.setValue(msg.getData().getByteArray("data"));
				meter.mBluetoothGatt.writeCharacteristic(meter.mGattWrite);
			}
			break;
		default:
			break;
		}
		// Every message is reported as handled, including unknown ones.
		return true;
	}

	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String name = device.getName();
			if (!Config.BLUETOOTHNAME_US.equals(name) && !Config.BLUETOOTHNAME_EN.equals(name)) {
				return;
			}
			Config.meter meter = BluetoothService.getMeter(device.getAddress());
			// A new device joins the list with no name and is saved right away.
			if (meter == null) {
				meter = new Config.meter();
				meter.address = device.getAddress();
				Config.meters.add(meter);
				Config.writeList();
			}
			// The state moves to CONNECTING before connectGatt, so repeated scan results for the
			// same device do not open a second connection.
			if (meter.connectionState == Config.DISCONNECTED) {
				meter.connectionState = Config.CONNECTING;
				// The outcome comes back in BluetoothService.onConnectionStateChange, which sets
				// CONNECTED or DISCONNECTED.
				meter.mBluetoothGatt = device.connectGatt(context, false, Config.bluetoothService);
				Config.mainHandler.sendEmptyMessage(Config.UPDATA_LIST);
			}
		}
	};
}
