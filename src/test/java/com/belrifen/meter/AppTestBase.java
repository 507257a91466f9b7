/*
 * Each test runs the real app under Robolectric. setUp resets the meters, makes a fresh server and
 * clears the process-wide Config; start builds MainActivity; the helpers then click views and
 * build whichever screen was started last. Replies from the app's worker threads come back through
 * the main looper, so settle must follow any step that sends them work; click, later and next
 * already call it.
 */
package com.belrifen.meter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.activity.AppSettingsActivity;
import com.belrifen.meter.activity.MainActivity;
import com.belrifen.meterplug.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.MeterStandIn;
import standin.ServerStandIn;

/** Starts the app as the launcher does, with the stand-ins, and follows it from screen to screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ServerStandIn server;
	protected MainActivity main;
	protected ActivityController<MainActivity> mainScreen;
	/** The screen that next() built last, to leave it. */
	protected ActivityController<? extends Activity> screen;

	@Before
	public void setUp() throws Exception {
		// METERS is static, so meters changed by an earlier test are put back to their factory
		// state here.
		MeterStandIn.reset();
		server = new ServerStandIn();
		// Config is process-wide: put back what an earlier test's app left in it.
		if (Config.bleThread != null) {
			// Quits the worker threads the previous app made; the nulls below make settle skip
			// their loopers until a new app creates them.
			Config.bleThread.quit();
			Config.netThread.quit();
		}
		Config.bleThread = null;
		Config.netThread = null;
		Config.meters.clear();
		Config.flagItem = 0;
		Config.contact = Config.feedBack = "";
		Config.isUpdate = Config.isUpdateSendData = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the app, past the first-launch guide, and lets the scan connect the meters. */
	protected MainActivity start() {
		// A phone's uptime is never near zero; PowerFragment posts at uptime 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainScreen.get();
		settle();
		return main;
	}

	/** Runs the worker threads and the main looper until neither has anything left to do. */
	protected void settle() {
		// Workers are idled first because what they finish is posted to the main looper. The loop
		// stops once the main looper has nothing queued, and the 100-round cap ends it where tasks
		// keep posting more.
		for (int i = 0; i < 100; i++) {
			if (Config.bleThread != null) {
				shadowOf(Config.bleThread.getLooper()).idle();
				shadowOf(Config.netThread.getLooper()).idle();
			}
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void later(int millis) {
		// Moves the main looper's clock forward, runs what falls due, then settles so the replies
		// to that work arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	protected AppSettingsActivity openAppSettings() throws ClassNotFoundException {
		start();
		// Drops the guide's intent, which main starts on first launch, so next(main) builds the
		// settings screen instead.
		shadowOf(main).getNextStartedActivity();
		click(main, R.id.title_right);
		return next(main);
	}

	/** Opens the meter's screen: the power and timer tabs, or with a long click its settings. */
	protected <T extends Activity> T openMeter(int position, boolean longClick) throws ClassNotFoundException {
		shadowOf(main).getNextStartedActivity();
		ListView list = (ListView) main.findViewById(R.id.main_lv);
		if (longClick) {
			// Calls the long-click listener directly, with no row view and the position as the id.
			list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		} else {
			shadowOf(list).performItemClick(position);
		}
		return next(main);
	}

	/** Builds the screen that the given one started last. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class named in the intent is built with that same intent, so the screen gets its
		// extras; if nothing was started, the intent is null and this throws.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		// Kept so a test can pause, stop and destroy this screen itself.
		screen = controller;
		settle();
		return controller.get();
	}

	protected void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
