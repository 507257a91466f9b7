/*
 * Drives the first meter's power and timer tabs against MeterStandIn, which answers the app's
 * frames from its own fields. Raw reply frames are also fed straight to the app's Bluetooth
 * callback, for cases the meter would never send. Fields set on the meter after a screen opens are
 * read when the tab asks for them.
 */
package com.belrifen.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.preference.PreferenceManager;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.activity.DeviceActivity;
import com.belrifen.meter.service.BluetoothService;
import com.belrifen.meterplug.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.MeterStandIn;

public class DeviceTest extends AppTestBase {
	private MeterStandIn meter;

	@Before
	public void findMeter() {
		meter = MeterStandIn.METERS.get("00:11:22:33:44:01");
	}

	/** Hands a reply frame to the app as if the first meter had sent it. */
	private void reply(byte[] frame) {
		// Goes straight to the app's callback, not through the link, so any bytes reach it,
		// including a broken sum.
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothService.NOTIFY, 0, 0);
		notify.setValue(frame);
		Config.bluetoothService.onCharacteristicChanged(Config.meters.get(0).mBluetoothGatt, notify);
		settle();
	}

	@Test
	public void powerShowsTheMetersLoadAndSwitchesIt() throws Exception {
		// The meter reports 123.45 W as 12345 in three bytes; the screen shows two decimals.
		meter.load = 123.45f;
		meter.on = true;
		start();
		DeviceActivity device = openMeter(0, false);
		later(1000);
		assertEquals("123.45", text(device, R.id.power_value));
		click(device, R.id.power_status_on);
		assertFalse(meter.on);
		assertEquals("0.00", text(device, R.id.power_value));
		assertTrue(shown(device, R.id.power_status_off));
		click(device, R.id.power_status_off);
		later(1000);
		assertTrue(meter.on);
		assertEquals("123.45", text(device, R.id.power_value));
		// Opened again, with the status known: one animation climbs one step of 50 at a time.
		DeviceActivity again = openMeter(0, false);
		assertEquals("50.0", text(again, R.id.power_value));
		later(1000);
		assertEquals("123.45", text(again, R.id.power_value));
	}

	@Test
	public void replyWithABadSumIsIgnored() throws Exception {
		start();
		// Payload 1, 0, 0x30, 0x39 means on and 0x3039 = 12345, that is 123.45 W. The frame is 12
		// bytes long with its sum at index 9, so raising byte 8 alone breaks the sum.
		byte[] on = MeterStandIn.frame(0x04, 1, 0, 0x30, 0x39);
		on[8]++;
		reply(on);
		assertFalse(Config.meters.get(0).isOn);
		on[8]--;
		reply(on);
		assertTrue(Config.meters.get(0).isOn);
		assertEquals(123.45f, Config.meters.get(0).power, 0.001f);
	}

	@Test
	public void timerShowsTheMetersCountdownStartsAndStops() throws Exception {
		start();
		DeviceActivity device = openMeter(0, false);
		meter.timerAction = 2;
		meter.timerTarget = System.currentTimeMillis() + 90000;
		meter.timerTotal = 120;
		click(device, R.id.device_tab_timer);
		assertTrue(shown(device, R.id.timer_tickView_rl));
		assertEquals("Will turn off", text(device, R.id.timer_status_tv));
		assertEquals("00:01", text(device, R.id.timer_hour) + ":" + text(device, R.id.timer_min));
		int sec = Integer.parseInt(text(device, R.id.timer_sec));
		// The wall clock runs between setting the target 90 s ahead and reading it, so 1:29 or
		// 1:30 is left.
		assertTrue(sec == 29 || sec == 30);
		later(1000);
		assertEquals(sec - 1, Integer.parseInt(text(device, R.id.timer_sec)));

		click(device, R.id.timer_status_stop);
		assertEquals(0, meter.timerAction);
		assertTrue(shown(device, R.id.timer_numberPicker_rl));

		click(device, R.id.timer_1m);
		assertEquals(1, meter.timerAction);
		// The new target is checked against the wall clock with 2 s of slack.
		assertEquals(System.currentTimeMillis() + 61000, meter.timerTarget, 2000);
		assertTrue(shown(device, R.id.timer_tickView_rl));
		assertEquals("01", text(device, R.id.timer_min));
	}

	@Test
	public void timerWhoseTargetHasPassedShowsZero() throws Exception {
		start();
		DeviceActivity device = openMeter(0, false);
		click(device, R.id.device_tab_timer);
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -5);
		// Payload: action 1, then seconds, minutes, hour, day, month counted from 1, year less
		// 2000, and a 3-byte total of 60 s. The target is 5 minutes in the past, and the display
		// holds at zero rather than going negative.
		reply(MeterStandIn.frame(0x09, 1, past.get(Calendar.SECOND), past.get(Calendar.MINUTE), past.get(Calendar.HOUR_OF_DAY),
				past.get(Calendar.DATE), past.get(Calendar.MONTH) + 1, past.get(Calendar.YEAR) - 2000, 0, 0, 60));
		assertEquals("00:00:00", text(device, R.id.timer_hour) + ":" + text(device, R.id.timer_min) + ":" + text(device, R.id.timer_sec));
	}

	@Test
	public void timerOfAMeterOutOfReachSaysDisconnectedWhileItsScreenIsOpen() throws Exception {
		// No meter has this address, so the saved meter never connects and the timer read fails.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("list", "[{\"addr\":\"00:11:22:33:44:09\",\"name\":\"Far\"}]").commit();
		start();
		openMeter(0, false);
		later(3000);
		assertEquals("The meter is not connected", ShadowToast.getTextOfLatestToast());
		openMeter(0, false);
		// Destroying the second screen before its 3000 ms have passed must keep its toast from
		// showing, so the count stays at 1.
		screen.pause().stop().destroy();
		later(3000);
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
