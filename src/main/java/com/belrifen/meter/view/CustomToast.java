/*
 * Keeps the last toast shown in a static field, so the next call or dismiss can cancel it first.
 */
package com.belrifen.meter.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new one replaces the one still showing.
 */
public class CustomToast {
	/**
	 * Null when no toast is held; a toast that ended on its own stays here until the next call
	 * replaces it.
	 */
	private static Toast toast;

	public static void makeText(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	/** A longer toast for work that goes on, until dismiss() or the next toast. */
	public static void makeLoading(Context context, String text) {
		show(context, text, Toast.LENGTH_LONG);
	}

	public static void dismiss() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	private static void show(Context context, String text, int duration) {
		dismiss();
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}
}
