package com.norlavio.senscore.view;

import java.util.ArrayList;

/** Names of the series shown together.*/
final class SeriesGroup
	extends ArrayList
{
	/**
	 * The owning view is kept but is never read here.
	 */
	final DessinView owner;

	SeriesGroup(DessinView dessinView)
	{
		owner = dessinView;
	}
	/** Index of the group.  */
	public int index;
}
