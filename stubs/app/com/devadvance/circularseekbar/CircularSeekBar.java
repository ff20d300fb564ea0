/*
 * Stand-in for the devadvance CircularSeekBar view (com.devadvance.circularseekbar), which is not
 * served by any repository: a View drawing an arc for the progress a(int) over the maximum c(int)
 * in the colour b(int); static a is the default progress colour. Only the members the app calls.
 */
package com.devadvance.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularSeekBar extends View {

	public static int a = 0xFF33B5E5;

	private int progress;
	private int max = 100;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircularSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(12);
		paint.setColor(a);
	}

	/** progress, 0..max */
	public void a(int value) {
		progress = value;
		invalidate();
	}

	/** progress colour */
	public void b(int colour) {
		paint.setColor(colour);
		invalidate();
	}

	/** maximum */
	public void c(int value) {
		max = value;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = paint.getStrokeWidth();
		oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
		float ratio = max > 0 ? Math.max(0, Math.min(progress, max)) / (float) max : 0;
		canvas.drawArc(oval, 135, 270 * ratio, false, paint);
	}
}
