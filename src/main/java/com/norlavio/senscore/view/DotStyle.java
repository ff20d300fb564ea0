package com.norlavio.senscore.view;

import android.graphics.Paint;

/** Attributes defining what is drawn at a point location in the plot. */
public final class DotStyle
{
	/**
	 * Drawings attributes for the dots in the plots.
	 */
	public Paint paint;
	/**
	 * Drawing mode.
	 */
	public int mode;
	/**
	 * Radius in pixels of the circle drawn to mark graph dots in the plot.
	 */
	public int radius;
}
