/*
 * Reuses TickView's drawing, passing it a percentage with 100 as the maximum.
 */
package com.belrifen.meter.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The firmware update's progress ring.
 */
public class FirmwareUpdateView extends TickView {

	public FirmwareUpdateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAngle(int percent) {
		setdata(percent, 100);
	}
}
