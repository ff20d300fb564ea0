package com.norlavio.senscore.view;

/** A serie plotted against X: its values are the Y coordinates, and X is the index of each value. */
public class XySerie
	extends Serie
{
	public XySerie(String name, int width)
	{
		super(name, width);
	}

	public final float[] computeX(int count)
	{
		float[] Y = computeValues(count);
		if (Y == null)
			return null;
		float[] X = new float[Y.length];
		// X counts from 0 within the returned window, e.g. three values give 0, 1, 2.
		for (int i = 0; i < X.length; i++)
			X[i] = i;
		return X;
	}

	public final float[] computeY(int count)
	{
		return computeValues(count);
	}
}
