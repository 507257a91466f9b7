/*
 * Stand-in for the Bluetooth LE power-meter plugs, which do not exist here: Robolectric shadows
 * of the adapter (scan), the device (connect) and the GATT link (frames), and two meters with
 * their own state that answer the app's frames as DESIGN.md's "BLE frames" table says.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrifen.meter.service.BluetoothService;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class MeterStandIn {
	/** The meters in reach, by address. */
	public static final Map<String, MeterStandIn> METERS = new LinkedHashMap<String, MeterStandIn>();

	static {
		reset();
	}

	/** Puts both meters back as they come from the factory. */
	public static void reset() {
		METERS.clear();
		add(new MeterStandIn("BLEMETER", "00:11:22:33:44:01", "1.0"));
		add(new MeterStandIn("VEMITER", "00:11:22:33:44:02", "1.2"));
	}

	private static void add(MeterStandIn meter) {
		METERS.put(meter.address, meter);
	}

	public final String bleName, address, serial;
	public String version, name = "";
	public boolean on, led, burglar;
	/** The load plugged in, in watts: the power while the meter is on. */
	public float load;
	/** Timer: 0 none, 1 turn on, 2 turn off at target; total is its length in seconds. */
	public int timerAction, timerTotal;
	public long timerTarget;
	/** Burglar schedule: weekday bits, start hour and minute, end hour and minute. */
	public int weekday, startHour, startMinute, endHour, endMinute;
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	/** The last firmware that arrived whole with the right sum. */
	public byte[] installed;
	private boolean receiving;
	private byte[] pending;

	MeterStandIn(String bleName, String address, String version) {
		this.bleName = bleName;
		this.address = address;
		this.version = version;
		this.serial = "ML" + address.replace(":", "") + "01";
	}

	/** One write from the app: a frame (perhaps in parts) or a firmware packet. Returns the reply. */
	synchronized byte[] receive(byte[] data) {
		if (pending != null) {
			byte[] joined = new byte[pending.length + data.length];
			System.arraycopy(pending, 0, joined, 0, pending.length);
			System.arraycopy(data, 0, joined, pending.length, data.length);
			data = joined;
			pending = null;
		}
		boolean frameStart = data.length > 2 && data[0] == 0x0F && !receiving;
		if (frameStart && (data[1] & 0xFF) + 4 > data.length) {
			pending = data;
			return null;
		}
		if (!isFrame(data)) {
			if (receiving) {
				firmware.write(data, 0, data.length);
			}
			return null;
		}
		if (timerAction != 0 && System.currentTimeMillis() >= timerTarget) {
			on = timerAction == 1;
			timerAction = 0;
		}
		int cmd = data[2] & 0xFF;
		switch (cmd) {
		case 0x04:
			int power = on ? Math.round(load * 100) : 0;
			return frame(cmd, on ? 1 : 0, power >> 16, power >> 8, power);
		case 0x03:
			on = data[4] == 1;
			return frame(cmd, data[4]);
		case 0x09:
			Calendar target = Calendar.getInstance();
			target.setTimeInMillis(timerTarget);
			return frame(cmd, timerAction, target.get(Calendar.SECOND), target.get(Calendar.MINUTE),
					target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.DATE), target.get(Calendar.MONTH) + 1,
					target.get(Calendar.YEAR) - 2000, timerTotal >> 16, timerTotal >> 8, timerTotal);
		case 0x08:
			timerAction = data[4];
			if (timerAction != 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(2000 + data[10], data[9] - 1, data[8], data[7], data[6], data[5]);
				calendar.set(Calendar.MILLISECOND, 0);
				timerTarget = calendar.getTimeInMillis();
				timerTotal = (int) ((timerTarget - System.currentTimeMillis() + 500) / 1000);
			}
			return frame(cmd, data[4]);
		case 0x0F:
			if (data[4] == 0) {
				name = "";
				on = led = burglar = false;
				timerAction = 0;
			} else {
				led = data[5] == 1;
			}
			return frame(cmd, data[4]);
		case 0x11:
			byte[] reply = new byte[16];
			System.arraycopy(serial.getBytes(), 0, reply, 0, 16);
			return frame(cmd, reply);
		case 0x02:
			name = new String(data, 4, 20).trim();
			return frame(cmd, 0);
		case 0x16:
			return frame(cmd, burglar ? 1 : 0, weekday, startHour, startMinute, endHour, endMinute);
		case 0xFF:
			receiving = data[4] == 1;
			if (data[4] == 2) {
				int sum = 0;
				for (byte b : firmware.toByteArray()) {
					sum += b & 0xFF;
				}
				boolean ok = sum + 1 == ((data[5] & 0xFF) << 8 | data[6] & 0xFF);
				installed = ok ? firmware.toByteArray() : null;
				return frame(cmd, 2, ok ? 0 : 1);
			}
			firmware.reset();
			return frame(cmd, data[4]);
		default:
			return null;
		}
	}

	/** A frame whose length fits and whose sum, 1 plus bytes 2 to len, is right. */
	static boolean isFrame(byte[] data) {
		if (data.length < 7 || data[0] != 0x0F || (data[1] & 0xFF) + 4 != data.length) {
			return false;
		}
		int len = data[1] & 0xFF, sum = 1;
		for (int i = 2; i <= len; i++) {
			sum += data[i];
		}
		return (byte) sum == data[len + 1];
	}

	public static byte[] frame(int cmd, int... payload) {
		byte[] bytes = new byte[payload.length];
		for (int i = 0; i < payload.length; i++) {
			bytes[i] = (byte) payload[i];
		}
		return frame(cmd, bytes);
	}

	static byte[] frame(int cmd, byte[] payload) {
		byte[] frame = new byte[payload.length + 7];
		int len = frame.length - 4, sum = 1;
		frame[0] = 0x0F;
		frame[1] = (byte) len;
		frame[2] = (byte) cmd;
		System.arraycopy(payload, 0, frame, 4, payload.length);
		for (int i = 2; i <= len; i++) {
			sum += frame[i];
		}
		frame[len + 1] = (byte) sum;
		frame[len + 2] = frame[len + 3] = (byte) 0xFF;
		return frame;
	}

	/** Scanning finds each meter in reach, named as it advertises itself. */
	@Implements(BluetoothAdapter.class)
	public static class AdapterShadow extends ShadowBluetoothAdapter {
		@RealObject
		private BluetoothAdapter adapter;

		@Implementation
		protected boolean startLeScan(UUID[] uuids, final BluetoothAdapter.LeScanCallback callback) {
			// The uuids filter is ignored: every meter in METERS is reported, with a fixed RSSI of
			// -50 and an empty scan record. Android reports only devices that advertise one of the
			// listed services, each with its real signal and advertisement.
			for (MeterStandIn meter : METERS.values()) {
				final BluetoothDevice device = adapter.getRemoteDevice(meter.address);
				((ShadowBluetoothDevice) Shadow.extract(device)).setName(meter.bleName);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onLeScan(device, -50, new byte[0]);
					}
				});
			}
			return true;
		}
	}

	/** Connecting offers the meter's service: write, notify and version characteristics. */
	@Implements(BluetoothDevice.class)
	public static class DeviceShadow extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice device;

		@Implementation
		protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
			BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
			final ShadowBluetoothGatt link = Shadow.extract(gatt);
			BluetoothGattService service = new BluetoothGattService(BluetoothService.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothService.NOTIFY,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(BluetoothService.READ_VER,
					BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
			version.setValue(METERS.get(device.getAddress()).version);
			service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothService.WRITE,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			service.addCharacteristic(notify);
			service.addCharacteristic(version);
			link.addDiscoverableService(service);
			link.allowCharacteristicNotification(notify);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					link.notifyConnection(device.getAddress());
				}
			});
			return gatt;
		}
	}

	/**
	 * A write reaches the meter; the write's completion and then the reply, as a notification,
	 * come back later on the main looper, as a real link's callbacks come after the write.
	 */
	@Implements(BluetoothGatt.class)
	public static class GattShadow extends ShadowBluetoothGatt {
		@RealObject
		private BluetoothGatt gatt;

		@Implementation
		protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
			// Writes are never refused: the meter takes every value, and the call always returns
			// true and reports GATT_SUCCESS. Android's writeCharacteristic returns false while a
			// request is still pending or when the characteristic has no write property.
			final byte[] reply = METERS.get(gatt.getDevice().getAddress()).receive(characteristic.getValue());
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
					if (reply != null) {
						BluetoothGattCharacteristic notify = gatt.getService(BluetoothService.SERVICE).getCharacteristic(BluetoothService.NOTIFY);
						notify.setValue(reply);
						getGattCallback().onCharacteristicChanged(gatt, notify);
					}
				}
			});
			return true;
		}
	}
}
