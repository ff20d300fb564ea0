package com.norlavio.mobisense;

import android.view.View;

/**
 * Opens the settings menu of the activity it holds when clicked.
 */
final class SettingsMenuClickListener implements View.OnClickListener 
{
	SettingsMenuClickListener(SettingsActivity a) 
	{
		activity = a;
	}
	
	@Override
	public final void onClick(View v) 
	{
		SettingsActivity.openPodChoose(activity);
	}
	
	final SettingsActivity activity;
}
