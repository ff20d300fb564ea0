/*
 * A plain LinearLayout whose two-argument constructor lets it be inflated from XML layouts.
 */
package com.norlavio.senscore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Bar
extends LinearLayout{

	public Bar(Context context, AttributeSet set){
		super(context, set);
	}
	
}
