/*
 * Tests the app settings, that is price, language and feedback, each reached from main's settings
 * button through openAppSettings. That call restarts the app each time, so calling it again shows
 * what was saved.
 */
package com.belrifen.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.belrifen.meter.activity.AppSettingsActivity;
import com.belrifen.meter.activity.HelpAndFeedbackActivity;
import com.belrifen.meter.activity.LanguageActivity;
import com.belrifen.meter.activity.MainActivity;
import com.belrifen.meterplug.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	@Test
	public void priceIsSavedAsWholeDotCentsAndNeverZero() throws Exception {
		AppSettingsActivity settings = openAppSettings();
		// 0.55 is what the price shows before any price is saved.
		assertEquals("$0.55", text(settings, R.id.activity_settings_price));
		click(settings, R.id.activity_settings_price_rl);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker whole = (NumberPicker) dialog.findViewById(R.id.num_one);
		NumberPicker cents = (NumberPicker) dialog.findViewById(R.id.num_two);
		whole.setValue(0);
		cents.setValue(0);
		// The listener is called by hand, as if a scroll had ended; with whole and cents both 0 it
		// raises cents to 1, so the price cannot be zero.
		settings.onScrollStateChange(cents, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, cents.getValue());
		whole.setValue(1);
		cents.setValue(5);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Cents always show two digits: 1 and 5 give 1.05.
		assertEquals("$1.05", text(settings, R.id.activity_settings_price));
		AppSettingsActivity again = openAppSettings();
		assertEquals("$1.05", text(again, R.id.activity_settings_price));
	}

	@Test
	public void savedLanguageClosesSettingsAndRestartsMainInIt() throws Exception {
		AppSettingsActivity settings = openAppSettings();
		click(settings, R.id.activity_settings_language_rl);
		LanguageActivity language = next(settings);
		ListView list = (ListView) language.findViewById(R.id.language_lv);
		// Item 1 is the Chinese entry, as the checks below show.
		shadowOf(list).performItemClick(1);
		click(language, R.id.title_right);
		// Saving closes settings, main and the language screen, and starts a new main in the
		// chosen language.
		assertTrue(settings.isFinishing() && main.isFinishing() && language.isFinishing());
		MainActivity chinese = next(language);
		assertEquals("智能电表", text(chinese, R.id.title_name));
		click(chinese, R.id.title_right);
		AppSettingsActivity settingsZh = next(chinese);
		assertEquals("中文", text(settingsZh, R.id.activity_settings_language));
		// The price keeps its saved value; only its currency sign follows the language.
		assertEquals("\u00a50.55", text(settingsZh, R.id.activity_settings_price));
	}

	@Test
	public void feedbackNeedsContactThenTextAndKeepsADraft() throws Exception {
		AppSettingsActivity settings = openAppSettings();
		click(settings, R.id.activity_settings_help_rl);
		HelpAndFeedbackActivity help = next(settings);
		// The contact is checked first, then the feedback text.
		click(help, R.id.title_right);
		assertEquals("Please enter your contact", ShadowToast.getTextOfLatestToast());
		((android.widget.EditText) help.findViewById(R.id.help_contact)).setText("me@home.example");
		click(help, R.id.title_right);
		assertEquals("Please enter your feedback", ShadowToast.getTextOfLatestToast());
		click(help, R.id.title_left);
		click(settings, R.id.activity_settings_help_rl);
		// Leaving by title_left and opening help again keeps the typed contact as a draft; setUp
		// empties Config.contact between tests.
		assertEquals("me@home.example", text(next(settings), R.id.help_contact));
	}
}
