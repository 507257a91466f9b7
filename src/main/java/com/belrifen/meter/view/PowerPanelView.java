/*
 * Maps a power reading onto TickView's 0-5000 scale, giving each range a fifth.
 */
package com.belrifen.meter.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The power gauge: five equal parts of the ring for 0-10, 10-100, 100-500, 500-1500 and
 * 1500-4500 W, the ranges that PowerFragment steps through.
 */
public class PowerPanelView extends TickView {
	private static final int[] RANGES = { 0, 10, 100, 500, 1500, 4500 };

	public PowerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setdata(int power) {
		int i = 1;
		while (i < RANGES.length - 1 && power > RANGES[i]) {
			i++;
		}
		// For 300, i stops at 3, inRange is (300-100)/400 = 0.5 and the value is 2500. Anything
		// above 4500 clamps to 5000.
		float inRange = Math.min(1, Math.max(0, (power - RANGES[i - 1]) / (float) (RANGES[i] - RANGES[i - 1])));
		setdata((int) ((i - 1 + inRange) * 1000), 5000);
	}
}
