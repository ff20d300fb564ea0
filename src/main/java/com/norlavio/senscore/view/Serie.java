package com.norlavio.senscore.view;

import java.util.ArrayList;
import java.util.HashMap;

/** A named serie of values plotted by a {@link DessinView}, with its drawing properties. */
public class Serie
{
	/** Name drawn as a text background; set by the "K_DISPLAY_NAME" property. */
	String label;
	/** Number of values kept: the oldest are dropped beyond it. */
	final int width;
	final ArrayList values = new ArrayList();
	private final HashMap properties = new HashMap();

	public Serie(String name, int width)
	{
		this.width = width;
	}

	/** Append a value, dropping the oldest one when the serie is full. */
	public final synchronized void add(float value)
	{
		values.add(Float.valueOf(value));
		// A width of 0 or less keeps every value; with width 3, adding a fourth value drops the
		// first.
		if (width > 0 && values.size() > width)
			values.remove(0);
	}

	public final synchronized void resetValues()
	{
		values.clear();
	}

	/** The last count values, oldest first; null when there is none. */
	public final synchronized float[] computeValues(int count)
	{
		// count is clamped to the values held: 5 held and count 3 give the last 3; count 0 gives
		// null.
		int n = Math.min(count, values.size());
		if (n <= 0)
			return null;
		float[] V = new float[n];
		int first = values.size() - n;
		for (int i = 0; i < n; i++)
			V[i] = ((Float) values.get(first + i)).floatValue();
		return V;
	}

	public final Object getProperty(String key)
	{
		return properties.get(key);
	}

	public final Object getProperty(String key, Object dflt)
	{
		Object value = properties.get(key);
		return value == null ? dflt : value;
	}

	public final int getProperty(String key, int dflt)
	{
		Object value = properties.get(key);
		// A value that is not a Number, or a missing key, gives dflt.
		return value instanceof Number ? ((Number) value).intValue() : dflt;
	}

	public final void setProperty(String key, Object value)
	{
		if ("K_DISPLAY_NAME".equals(key))
			label = (String) value;
		properties.put(key, value);
	}

	/** Moving average over len values (fewer at the start); null when len is not positive. */
	public static float[] filter(float[] v, int len)
	{
		if (v == null || len <= 0)
			return null;
		float[] F = new float[v.length];
		float sum = 0;
		for (int i = 0; i < v.length; i++)
		{
			sum += v[i];
			if (i >= len)
				sum -= v[i - len];
			// Early entries average what exists so far: {2, 4, 6} with len 2 gives {2, 3, 5}.
			F[i] = sum / Math.min(i + 1, len);
		}
		return F;
	}

	/** [0] minimum, [1] maximum, [2] average, [3] sum of the squared deviations from the average. */
	public static float[] summarize(float[] v)
	{
		// v needs at least one element, since v[0] seeds min and max. {1, 3} gives {1, 3, 2, 2};
		// [3] is not divided by the count.
		float min = v[0], max = v[0], sum = 0, squares = 0;
		for (int i = 0; i < v.length; i++)
		{
			min = Math.min(min, v[i]);
			max = Math.max(max, v[i]);
			sum += v[i];
		}
		float average = sum / v.length;
		for (int i = 0; i < v.length; i++)
			squares += (v[i] - average) * (v[i] - average);
		return new float[] { min, max, average, squares };
	}

	/**
	 * [0] pixels per unit, [1] value at the origin, so that the range of sums fills the pixels;
	 * a flat serie is centred.
	 */
	public static float[] scaleFactors(float[] sums, int pixels)
	{
		// sums[0] is the minimum and sums[1] the maximum: 10 to 30 over 200 pixels gives 10 per
		// unit from origin 10.
		float range = sums[1] - sums[0];
		if (range == 0)
			return new float[] { pixels, sums[0] - 0.5f };
		return new float[] { pixels / range, sums[0] };
	}
}
