/*
 * setdata turns left and total into a fraction from 0 to 1 and asks for a redraw; onDraw paints a
 * grey full circle, then a blue arc over it sweeping that fraction of 360 degrees. The ring takes
 * its size from setScale, not from the view's measured size, so it has none until setScale is
 * called.
 */
package com.belrifen.meter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose coloured arc shows what is left of a total, such as the seconds of a countdown.
 */
public class TickView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int width, height;
	private float part;

	public TickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	/** The size in pixels that the ring is drawn in. */
	public void setScale(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setdata(int left, int total) {
		// Left 90 of 120 gives 0.75, a 270 degree arc; left above total clamps to 1, and total 0
		// gives 0 without dividing.
		part = total > 0 ? Math.max(0, Math.min(left, total)) / (float) total : 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(width, height) / 12f;
		paint.setStrokeWidth(stroke);
		oval.set(stroke, stroke, width - stroke, height - stroke);
		paint.setColor(0xFFBDBDBD);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(0xFF1E88E5);
		canvas.drawArc(oval, -90, 360 * part, false, paint);
	}
}
