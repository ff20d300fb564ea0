/*
 * Holds one pod row's views, its PodDisplay, the nine detail row holders, and the lazily built
 * list of detail display items.
 */
package com.norlavio.mobisense;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

final class PodViewHolder 
{
	TextView numberView;
	View graphicalView;
	ImageView stateIcon;
	TextView nameView;
	ViewGroup root;
	PodDisplay pod;
	ImageView removeIcon;
	DetailItemHolder[] details;
	ArrayList detailList;
}
