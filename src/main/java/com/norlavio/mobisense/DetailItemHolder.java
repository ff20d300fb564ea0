/*
 * Holds the views of one detail row, the display item it shows, and the flag that alternates its
 * life icon.
 */
package com.norlavio.mobisense;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavio.senscore.pod.DisplayItem;

final class DetailItemHolder
{
	ImageView iconView;
	TextView valueView;
	TextView unitView;
	ImageView lifeView;
	View rowView;
	DisplayItem podSensor;
	boolean lifeOn;
	ImageView separatorView;
}
