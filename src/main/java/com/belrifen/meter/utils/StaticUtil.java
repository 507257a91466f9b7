/*
 * Small static helpers shared by the screens: currency symbols by language index, resource lookup
 * by name, the enter and exit transitions, and turning a decimal comma into a dot.
 */
package com.belrifen.meter.utils;

import android.app.Activity;
import android.content.Context;

public class StaticUtil {
	/** Currency symbol of each entry of languageArray, by the same index. */
	private static final String[] SYMBOLS = { "$", "\u00a5" };

	public static String getSymbol(int language) {
		// Indexes follow the LANGUAGES order in BaseActivity, and an index past the array throws.
		return SYMBOLS[language];
	}

	/** Resource id of the named resource of the given type, 0 when there is none. */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static void enterAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public static void exitAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/** Turns a decimal comma, as some locales format numbers, into a dot. */
	public static String dot(String number) {
		// Every comma is replaced, so "0,55" becomes "0.55".
		return number.replace(',', '.');
	}
}
