/*
 * A builder that configures one AlertDialog as each setter is called and hands that dialog back
 * from create. Every setter takes a string resource id and resolves it with the dialog's context.
 */
package com.belrifen.meter.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * The app's confirm dialog: a message or a content view, with confirm and cancel buttons.
 */
public class CustomDialog extends AlertDialog {

	protected CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		/**
		 * create returns this same instance every time, so a Builder yields one dialog, and
		 * setters called after create change that dialog.
		 */
		private final CustomDialog dialog;

		public Builder(Context context) {
			dialog = new CustomDialog(context);
		}

		public Builder setMessage(int message) {
			dialog.setMessage(dialog.getContext().getText(message));
			return this;
		}

		public Builder setContentView(View view) {
			dialog.setView(view);
			return this;
		}

		/**
		 * OnClickListener here is DialogInterface.OnClickListener, inherited through AlertDialog.
		 */
		public Builder setPositiveButton(int text, OnClickListener listener) {
			dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(text), listener);
			return this;
		}

		public Builder setNegativeButton(int text, OnClickListener listener) {
			dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(text), listener);
			return this;
		}

		public CustomDialog create() {
			return dialog;
		}
	}
}
