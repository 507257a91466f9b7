/*
 * Handles the GATT callbacks for every connected meter and keeps the matching Config.meter up to
 * date. A connection starts service discovery. Discovery stores the write, notify and version
 * characteristics, turns on notifications and reads the version, and the version read asks
 * NetThread to check for newer firmware. Notified frames are checked, stored into the meter where
 * they carry state, and passed to whichever screen handler in Config is set.
 */
package com.belrifen.meter.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belrifen.meter.actions.Config;

import java.util.UUID;

/**
 * The meters' GATT callbacks: connection state, services, the version read and the replies,
 * which go to the screen handlers in Config.
 */
public class BluetoothService extends BluetoothGattCallback {
	public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID READ_VER = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

	/**
	 * Searches Config.meters by address and returns null when the address is not there. The
	 * callbacks below use the result directly; BleThread adds a meter to the list before
	 * connecting to it.
	 */
	public static Config.meter getMeter(String address) {
		for (Config.meter meter : Config.meters) {
			if (meter.address.equals(address)) {
				return meter;
			}
		}
		return null;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Config.meter meter = getMeter(gatt.getDevice().getAddress());
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			meter.connectionState = Config.CONNECTED;
			// Sent before discovery starts, so the list shows the new state at once.
			Config.mainHandler.sendEmptyMessage(Config.STATE_CONNECTED);
			gatt.discoverServices();
		} else {
			meter.connectionState = Config.DISCONNECTED;
			// Closes this gatt. A running scan sees the meter as DISCONNECTED again and opens a
			// new connection.
			gatt.close();
			Config.mainHandler.sendEmptyMessage(Config.STATE_DISCONNECTED);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothGattService service = gatt.getService(SERVICE);
		if (service == null) {
			return;
		}
		Config.meter meter = getMeter(gatt.getDevice().getAddress());
		meter.mGattWrite = service.getCharacteristic(WRITE);
		meter.mGattNotify = service.getCharacteristic(NOTIFY);
		meter.mGattReadVer = service.getCharacteristic(READ_VER);
		gatt.setCharacteristicNotification(meter.mGattNotify, true);
		// The result arrives in onCharacteristicRead.
		gatt.readCharacteristic(meter.mGattReadVer);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Config.meter meter = getMeter(gatt.getDevice().getAddress());
		meter.ver = characteristic.getStringValue(0);
		meter.isReadVer = true;
		Message msg = new Message();
		msg.what = Config.URL_GETVER;
		// The meter's position in Config.meters travels in arg1, and NetThread looks the meter up
		// again by that position.
		msg.arg1 = Config.meters.indexOf(meter);
		Config.netThread.getHandler().sendMessage(msg);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Firmware packets are written while isUpdateSendData holds; each asks for the next.
		if (Config.isUpdateSendData) {
			send(Config.firmwareUpdateHandler, Config.FIRMWARE_UPDATE_SEND_SUCCEED, null);
		}
	}

	/**
	 * A reply frame: 0x0F, len, cmd, 0x00, payload from index 4, the sum of 1 and bytes 2 to len
	 * at len + 1, then 0xFF, 0xFF. A frame whose sum is wrong is ignored.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		byte[] data = characteristic.getValue();
		// Frames of 4 bytes or fewer get len 0 and are dropped by the next check; & 0xFF reads the
		// length byte as 0 to 255.
		int len = data.length > 4 ? data[1] & 0xFF : 0;
		// len + 1 must be an index inside the array, so that the checksum byte exists.
		if (data[0] != 0x0F || len < 3 || len + 1 >= data.length) {
			return;
		}
		int sum = 1;
		for (int i = 2; i <= len; i++) {
			// Bytes are added as signed values, which leaves the low 8 bits unchanged. For
			// example, len 4 with bytes 0x04, 0x00, 0x01 gives 1+4+0+1 = 6, so data[5] must be
			// 0x06.
			sum += data[i];
		}
		if ((byte) sum != data[len + 1]) {
			return;
		}
		Config.meter meter = getMeter(gatt.getDevice().getAddress());
		// The command byte chooses the handling; cases with no screen work only update the meter.
		switch (data[2] & 0xFF) {
		case 0x04:
			meter.isOn = data[4] == 1;
			// Three bytes, big-endian, in hundredths: 0x00, 0x30, 0x39 is 12345 and is stored as
			// 123.45.
			meter.power = ((data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | data[7] & 0xFF) / 100f;
			meter.isGetStatus = true;
			send(Config.powerHandler, Config.POWER_GET_DATA, data);
			break;
		case 0x03:
			meter.isOn = data[4] == 1;
			break;
		case 0x09:
			send(Config.timerHandler, Config.BLE_GET_TIMER, data);
			break;
		case 0x08:
			send(Config.timerHandler, Config.TIMER_START_OR_STOP, data);
			break;
		case 0x0F:
			// Only a zero status at index 4 is passed on for the reset.
			if (data[4] == 0) {
				send(Config.settingHandler, Config.BLE_CTRL_RESET, data);
			}
			break;
		case 0x11:
			// Bytes 4 to 19 become the serial, decoded with the platform default charset.
			meter.sn = new String(data, 4, 16);
			send(Config.settingHandler, Config.CMD_GET_SN, data);
			break;
		case 0x02:
			send(Config.settingHandler, Config.SETSUCCEEDNAME, data);
			send(Config.settingHandler, Config.BLE_SET_NAME, data);
			break;
		case 0x16:
			send(Config.settingHandler, Config.BLE_GET_BURGLAR, data);
			break;
		case 0xFF:
			// Index 4 value 0 starts the update and 1 asks for the next packet. Any other value
			// ends it, with a zero at index 5 meaning success.
			int what = data[4] == 0 ? Config.FIRMWARE_UPDATE_START : data[4] == 1 ? Config.FIRMWARE_UPDATE_SEND
					: data[5] == 0 ? Config.FIRMWARE_UPDATE_SUCCEED : Config.FIRMWARE_UPDATE_FAILURE;
			send(Config.firmwareUpdateHandler, what, data);
			break;
		default:
			break;
		}
	}

	/** Hands the frame, as "DATA", to a screen's handler; nothing when that screen is not open. */
	private static void send(Handler handler, int what, byte[] data) {
		if (handler != null) {
			Message msg = handler.obtainMessage(what);
			Bundle bundle = new Bundle();
			bundle.putByteArray("DATA", data);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
