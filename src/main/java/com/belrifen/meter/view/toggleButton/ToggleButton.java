/*
 * toggleOn is the only state: onDraw reads it, and the click handler and both setters write it and
 * then redraw. Only a click calls the listener, so a caller that copies a state in through the
 * setters gets no callback back. There is one listener slot; setting another replaces it, and null
 * silences clicks.
 */
package com.belrifen.meter.view.toggleButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a click flips it and tells the listener; setToggleOn/Off set it silently.
 */
public class ToggleButton extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean toggleOn;
	private OnToggleChanged listener;

	public interface OnToggleChanged {
		void onToggle(boolean on);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOn = !toggleOn;
				invalidate();
				if (listener != null) {
					listener.onToggle(toggleOn);
				}
			}
		});
	}

	public void setOnToggleChanged(OnToggleChanged listener) {
		this.listener = listener;
	}

	public void setToggleOn() {
		toggleOn = true;
		invalidate();
	}

	public void setToggleOff() {
		toggleOn = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 2f;
		// On gives a green track with the knob at the right end, off a grey one with the knob at
		// the left; the knob is 3 pixels short of half the height, leaving a rim.
		paint.setColor(toggleOn ? 0xFF43A047 : 0xFFBDBDBD);
		canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(toggleOn ? getWidth() - radius : radius, radius, radius - 3, paint);
	}
}
