/*
 * Covers the app's network use against ServerStandIn: the about screen's version check, posting
 * feedback, and downloading firmware, checking it and sending it to the first meter. update()
 * drives the whole firmware flow and then waits for two toasts. The meters' link is paused while
 * the update screen opens, so a test can leave that screen before any reply comes.
 */
package com.belrifen.meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.activity.AboutActivity;
import com.belrifen.meter.activity.AppSettingsActivity;
import com.belrifen.meter.activity.DeviceSettingsActivity;
import com.belrifen.meter.activity.FirmwareUpdateActivity;
import com.belrifen.meter.activity.HelpAndFeedbackActivity;
import com.belrifen.meterplug.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MeterStandIn;

public class NetTest extends AppTestBase {

	@Test
	public void aboutShowsTheVersionAndTheCheck() throws Exception {
		AppSettingsActivity settings = openAppSettings();
		click(settings, R.id.activity_settings_about_rl);
		AboutActivity about = next(settings);
		assertEquals("1.0", text(about, R.id.about_version_current_msg));
		assertEquals("This is the latest version", text(about, R.id.about_version_new_msg));
	}

	@Test
	public void feedbackIsPostedOnlyWithANetwork() throws Exception {
		AppSettingsActivity settings = openAppSettings();
		click(settings, R.id.activity_settings_help_rl);
		HelpAndFeedbackActivity help = next(settings);
		((EditText) help.findViewById(R.id.help_contact)).setText("me@home.example");
		((EditText) help.findViewById(R.id.help_feed_back)).setText("Works well");
		ConnectivityManager connectivity = (ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the send stops at a toast and nothing reaches the server; the
		// network is put back afterwards.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(help, R.id.title_right);
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertTrue(server.feedback.isEmpty());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		click(help, R.id.title_right);
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
		// Both fields are cleared after a successful send.
		assertEquals("", text(help, R.id.help_contact) + text(help, R.id.help_feed_back));
		assertEquals("me@home.example", server.feedback.get(0).get("param1"));
		// The contact goes in param1, and the text goes in param2 behind a fixed prefix.
		assertEquals("Android-SmartMeter:Works well", server.feedback.get(0).get("param2"));
	}

	/**
	 * Updates the first meter, with the file changed by tamper after its checksum was given, or
	 * leaves the update screen before any reply has come back.
	 */
	private FirmwareUpdateActivity update(String tamper, boolean leave) throws Exception {
		start();
		DeviceSettingsActivity settings = openMeter(0, true);
		server.firmware += tamper;
		// The first meter reports version 1.0, so the server's 1.2 is offered as an update.
		assertEquals("1.2", text(settings, R.id.activity_setting_newversion));
		assertTrue(shown(settings, R.id.activity_setting_update));
		click(settings, R.id.activity_setting_update);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The meters' link waits while the screen opens, so it can be left before any reply.
		shadowOf(Config.bleThread.getLooper()).pause();
		// Built here rather than with next(), since next() settles, and settling idles the paused
		// link's looper.
		ActivityController<FirmwareUpdateActivity> update = Robolectric.buildActivity(FirmwareUpdateActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		if (leave) {
			update.pause().stop().destroy();
		}
		shadowOf(Config.bleThread.getLooper()).unPause();
		// Each round waits 20 ms of real time, so work on other threads can go on, and 20 ms of
		// looper time. It stops after 100 rounds or once a second toast has shown.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 2; i++) {
			Thread.sleep(20);
			later(20);
		}
		settle();
		return update.get();
	}

	@Test
	public void newerFirmwareIsDownloadedCheckedAndSentToTheMeter() throws Exception {
		FirmwareUpdateActivity update = update("", false);
		assertEquals("100", text(update, R.id.firmware_update_progress_percent));
		assertEquals("Update succeeded", text(update, R.id.firmware_update_status));
		// The meter keeps a file only when its sum checks, so equal bytes mean the file arrived
		// whole.
		assertArrayEquals(server.firmware.getBytes("UTF-8"), MeterStandIn.METERS.get("00:11:22:33:44:01").installed);
		assertFalse(Config.meters.get(0).isNewVer);
	}

	@Test
	public void firmwareWithAWrongChecksumIsNotSent() throws Exception {
		// The app's own check fails before anything is sent: the meter's buffer stays empty and
		// the progress stays at 0.
		FirmwareUpdateActivity update = update("changed after release", false);
		assertEquals("Firmware check failed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, MeterStandIn.METERS.get("00:11:22:33:44:01").firmware.size());
		assertEquals("0", text(update, R.id.firmware_update_progress_percent));
	}

	@Test
	public void leavingTheUpdateScreenEndsTheUpdateAndItsTimeout() throws Exception {
		update("", true);
		// Even 15 s later nothing was written and no second toast came, so leaving ended both the
		// transfer and its timeout.
		later(15000);
		assertEquals(0, MeterStandIn.METERS.get("00:11:22:33:44:01").firmware.size());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void meterWithTheNewestFirmwareOffersNoUpdate() throws Exception {
		start();
		// The second meter already runs 1.2, so only the current-version line shows.
		DeviceSettingsActivity settings = openMeter(1, true);
		assertFalse(shown(settings, R.id.activity_setting_update));
		assertFalse(shown(settings, R.id.activity_setting_newversion));
		assertTrue(shown(settings, R.id.activity_setting_current));
	}
}
