/*
 * Opens the first meter's settings with a long click on its row and checks each action against the
 * meter's own fields in MeterStandIn: serial and LED, renaming, factory reset, the burglar
 * schedule and the icon. The timeout case restarts the app with a saved list that names an address
 * no meter answers to.
 */
package com.belrifen.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.activity.ChooseIconActivity;
import com.belrifen.meter.activity.DeviceSettingsActivity;
import com.belrifen.meter.activity.RandomGeneratorActivity;
import com.belrifen.meterplug.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MeterStandIn;

public class DeviceSettingsTest extends AppTestBase {
	private MeterStandIn meter;

	@Before
	public void findMeter() {
		// With no saved list, position 0 of the main list is this meter, the first one in METERS.
		meter = MeterStandIn.METERS.get("00:11:22:33:44:01");
	}

	private DeviceSettingsActivity settings() throws Exception {
		start();
		DeviceSettingsActivity settings = openMeter(0, true);
		// Moves 600 ms on so that what the screen asks the meter after opening has been answered
		// before the checks.
		later(600);
		return settings;
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void settingsReadTheSerialAndSwitchTheLed() throws Exception {
		DeviceSettingsActivity settings = settings();
		assertEquals(meter.serial, text(settings, R.id.activity_setting_serial));
		click(settings, R.id.activity_setting_led_switch);
		assertTrue(meter.led);
		click(settings, R.id.activity_setting_led_switch);
		assertTrue(!meter.led);
	}

	@Test
	public void renameReachesTheMeterTheSavedListAndBothScreensCappedAt18Bytes() throws Exception {
		DeviceSettingsActivity settings = settings();
		// Main stays paused while settings are open and is resumed later, so the last check sees
		// what main shows when it resumes.
		mainScreen.pause();
		click(settings, R.id.activity_setting_name_rl);
		EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_edit_text_name);
		// Typed one character at a time at the cursor, so each insert meets the length limit:
		// SmartMeter (10) plus ' kitchen' (8) fill the 18 bytes, and ' plug' is refused.
		for (char c : " kitchen plug".toCharArray()) {
			name.getText().insert(name.getSelectionEnd(), String.valueOf(c));
		}
		assertEquals("SmartMeter kitchen", name.getText().toString());
		confirm();
		assertEquals("SmartMeter kitchen", meter.name);
		assertTrue(Config.sharedPreferences.getString("list", "").contains("\"name\":\"SmartMeter kitchen\""));
		assertEquals("SmartMeter kitchen", text(settings, R.id.activity_setting_name));
		mainScreen.resume();
		settle();
		ListView list = (ListView) main.findViewById(R.id.main_lv);
		assertEquals("SmartMeter kitchen", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void resetIsAcknowledgedOrTimesOut() throws Exception {
		// Both are set so the reset's clearing of them shows on the meter.
		meter.on = meter.led = true;
		DeviceSettingsActivity settings = settings();
		click(settings, R.id.activity_setting_reset);
		confirm();
		assertTrue(!meter.on && !meter.led);
		assertEquals("Factory settings restored", ShadowToast.getTextOfLatestToast());

		// setUp leaves preferences alone, so after the restart the app lists only this address,
		// which no meter has. The reset then gets no answer, and the timeout toast shows after
		// 2000 ms.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("list", "[{\"addr\":\"00:11:22:33:44:09\",\"name\":\"Far\"}]").commit();
		tearDown();
		setUp();
		DeviceSettingsActivity far = settings();
		click(far, R.id.activity_setting_reset);
		confirm();
		later(2000);
		assertEquals("The meter is not connected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void randomGeneratorShowsTheBurglarScheduleOrNotOpen() throws Exception {
		meter.burglar = true;
		// 0x22 has bits 1 and 5 set, which the screen shows as Mon Fri; endMinute stays 0, so the
		// end reads 22:00.
		meter.weekday = 0x22;
		meter.startHour = 8;
		meter.startMinute = 30;
		meter.endHour = 22;
		start();
		// The second meter keeps burglar false, so its screen says Not open.
		DeviceSettingsActivity other = openMeter(1, true);
		later(600);
		assertEquals("Not open", text(other, R.id.activity_setting_random));
		DeviceSettingsActivity settings = openMeter(0, true);
		later(600);
		assertEquals("08:30-22:00", text(settings, R.id.activity_setting_random));
		click(settings, R.id.activity_setting_random_rl);
		RandomGeneratorActivity random = next(settings);
		assertEquals("08:30-22:00", text(random, R.id.random_time));
		assertEquals("Mon Fri", text(random, R.id.random_week));
	}

	@Test
	public void chosenIconShowsInTheSettings() throws Exception {
		DeviceSettingsActivity settings = settings();
		click(settings, R.id.activity_setting_icon_rl);
		// peek leaves the request queued for next(); the same intent is needed later to hand the
		// chooser's result back by hand.
		Intent request = shadowOf(settings).peekNextStartedActivityForResult().intent;
		ChooseIconActivity chooser = next(settings);
		GridView icons = (GridView) chooser.findViewById(R.id.choose_icon_gv);
		shadowOf(icons).performItemClick(1);
		assertTrue(chooser.isFinishing());
		shadowOf(settings).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		ImageView icon = (ImageView) settings.findViewById(R.id.activity_setting_icon);
		assertEquals(R.drawable.icon_fan, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
