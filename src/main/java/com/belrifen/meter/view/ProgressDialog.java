/*
 * Holds the one waiting dialog in a static field, so a second show closes the first and dismiss
 * can be called from anywhere.
 */
package com.belrifen.meter.view;

import android.app.Dialog;
import android.content.Context;

import com.belrifen.meterplug.R;

/**
 * One waiting dialog at a time, shown while a reply from the meter is awaited.
 */
public class ProgressDialog {
	private static Dialog dialog;

	public static void show(Context context) {
		dismiss(context);
		// The platform class has the same name as this one, hence the fully qualified name.
		dialog = android.app.ProgressDialog.show(context, null, context.getString(R.string.load));
	}

	public static void dismiss(Context context) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
