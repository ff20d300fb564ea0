package com.norlavio.senscore.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** Switches the displayed group of series on double tap or scroll. */
final class DessinGestureListener
	extends GestureDetector.SimpleOnGestureListener
{
	final DessinView view;

	DessinGestureListener(DessinView dessinView)
	{
		view = dessinView;
	}

	@Override
	public final boolean onDoubleTap(MotionEvent motionevent)
	{
		view.advanceGroup();
		// Returning false leaves the double tap reported as not consumed.
		return false;
	}

	@Override
	public final boolean onDown(MotionEvent motionevent)
	{
		// Returning true on down is needed for the detector to go on and report scrolls and double
		// taps.
		return true;
	}

	@Override
	public final boolean onScroll(
		MotionEvent motionevent,
		MotionEvent motionevent1,
		float f,
		float f1)
	{
		// Each scroll callback advances one group, so a single drag can skip several groups.
		view.advanceGroup();
		return true;
	}
}
