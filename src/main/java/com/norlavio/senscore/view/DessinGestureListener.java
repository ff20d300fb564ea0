package com.norlavio.senscore.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** Switches the displayed group of series on double tap or scroll. */
final class DessinGestureListener
	extends GestureDetector.SimpleOnGestureListener
{
	final DessinView view;
	/** Whether the current drag already switched the group. */
	boolean scrolled;

	DessinGestureListener(DessinView dessinView)
	{
		view = dessinView;
	}

	@Override
	public final boolean onDoubleTap(MotionEvent e)
	{
		view.advanceGroup();
		// Returning false leaves the double tap reported as not consumed.
		return false;
	}

	@Override
	public final boolean onDown(MotionEvent e)
	{
		// Returning true on down is needed for the detector to go on and report scrolls and double
		// taps. A new drag may switch the group again.
		scrolled = false;
		return true;
	}

	@Override
	public final boolean onScroll(
		MotionEvent e1,
		MotionEvent e2,
		float distanceX,
		float distanceY)
	{
		// Only the first scroll callback of a drag advances the group.
		if (!scrolled)
			view.advanceGroup();
		scrolled = true;
		return true;
	}
}
