/*
 * Checks what MainActivity lists after the scan and what it saves, and that the guide shows on
 * first launch only.
 */
package com.belrifen.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.activity.GuideActivity;
import com.belrifen.meter.activity.MainActivity;
import com.belrifen.meterplug.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainTest extends AppTestBase {

	private String row(int position, int line) {
		ListView list = (ListView) main.findViewById(R.id.main_lv);
		// Asks the adapter for a new row view, so rows can be read whether or not the list has
		// laid them out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(line)).getText().toString();
	}

	@Test
	public void startListsSavedAndFoundMetersAndSavesThem() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("list", "[{\"addr\":\"00:11:22:33:44:02\",\"name\":\"Kettle\"},{\"addr\":\"00:11:22:33:44:09\",\"name\":\"Far\"}]")
				.commit();
		start();
		// Two saved meters plus the scanned ...:01. The scanned ...:02 joins its saved row,
		// Kettle, instead of adding a new one, and ...:09 stays disconnected.
		assertEquals(3, Config.meters.size());
		assertEquals("Kettle", row(0, android.R.id.text1));
		assertEquals("Connected", row(0, android.R.id.text2));
		assertEquals("Disconnected", row(1, android.R.id.text2));
		assertEquals("Connected", row(2, android.R.id.text2));
		// New meters are appended after the saved ones under the default name SmartMeter, and the
		// whole list is written back.
		assertEquals("[{\"addr\":\"00:11:22:33:44:02\",\"name\":\"Kettle\"},{\"addr\":\"00:11:22:33:44:09\",\"name\":\"Far\"},"
				+ "{\"addr\":\"00:11:22:33:44:01\",\"name\":\"SmartMeter\"}]", Config.sharedPreferences.getString("list", null));
	}

	@Test
	public void guideShowsOnceAndItsDotsFollowThePage() throws Exception {
		start();
		GuideActivity guide = next(main);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) guide.findViewById(R.id.guide_viewpager);
		android.widget.LinearLayout dots = (android.widget.LinearLayout) guide.findViewById(R.id.guide_ly);
		// The dot of the current page is the enabled one.
		assertTrue(dots.getChildAt(0).isEnabled() && !dots.getChildAt(1).isEnabled());
		pager.setCurrentItem(1);
		assertTrue(!dots.getChildAt(0).isEnabled() && dots.getChildAt(1).isEnabled());
		click(guide, R.id.guide_start);
		assertTrue(guide.isFinishing());
		// A fresh main, built after the guide's start button, starts nothing, so the guide is not
		// shown twice.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
