/*
 * Draws a TextView's text itself with its own centered, antialiased paint. The paint starts at
 * size 30, and each draw rescales it so the text's measured bounds fill about 80% of the view's
 * width or 70% of its height, whichever is tighter. The view size used for this fit comes from
 * onSizeChanged.
 */
package com.norlavio.senscore.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontFitTextView extends TextView {
	private float textWidth;
	private float textHeight;
	private Paint paint;
	private int width;
	private int height;
	private float yOffset = 0;
	private float fixedTextSize = 0;
	private float fittedSize = 0;

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaint();
	}

	public FontFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaint();
	}

	private void initPaint() {
		this.paint = new Paint();
		this.paint.setTextSize(30);
		this.paint.setTextAlign(Paint.Align.CENTER);
		this.paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = getText().toString();

		// Empty text draws nothing, and super.onDraw is never called, so the TextView's own
		// rendering never appears.
		if (text.length() <= 0) {
			return;
		}

		if (fixedTextSize == 0) {
			float myHeight = this.height;
			float myWidth = this.width;

			Rect bounds = new Rect();
			float fontSize = paint.getTextSize();

			paint.getTextBounds(text, 0, text.length(), bounds);

			textWidth = bounds.width();
			textHeight = bounds.height();

			float widthScale = 1f;
			float heightScale = 1f;

			if (textWidth > 0) {
				// Example: a 400x100 view and text bounds of 200x30 at size 30 give scales 1.6 and
				// about 2.33, so the size becomes 48. The next draw measures about 320 wide, gets
				// a scale near 1 and keeps that size.
				widthScale = (myWidth / textWidth) * .8f;
			}
			if (textHeight > 0) {
				heightScale = (myHeight / textHeight) * .7f;
			}

			float scale = widthScale < heightScale ? widthScale : heightScale;
			fittedSize = fontSize * scale;

			// only resize when the scale differs noticeably from the current size
			if (0f != fixedTextSize || !(Math.abs(1f - scale) < 0.1)) {
				float textSize = fontSize * scale;

				if (0f == fixedTextSize) {
					paint.setTextSize(textSize);
				} else {
					paint.setTextSize(fixedTextSize);
				}
			}
		}
		canvas.drawText(text, getMeasuredWidth() - this.width/2, getMeasuredHeight()+yOffset -this.height/2 + textHeight / 2, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.width = w;
		this.height = h;

		super.onSizeChanged(w, h, oldw, oldh);
	}

}
