package com.norlavio.mobisense;

import android.view.View;

/**
 * Opens the pod chooser from the settings screen when clicked.
 */
final class SettingsFindPodClickListener implements View.OnClickListener 
{
	SettingsFindPodClickListener(SettingsActivity a) 
	{
		activity = a;
	}
	
	@Override
	public final void onClick(View v) 
	{
		// Goes through the static helper on SettingsActivity, handing it the held activity.
		SettingsActivity.openPodChoose(activity);
	}
	
	final SettingsActivity activity;
}
