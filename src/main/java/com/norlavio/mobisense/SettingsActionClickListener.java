package com.norlavio.mobisense;

import android.view.View;

/**
 * On click, asks the held activity to open the log link.
 */
final class SettingsActionClickListener implements View.OnClickListener 
{
	SettingsActionClickListener(SettingsActivity a) {
		activity = a;
	}
	
	@Override
	public final void onClick(View v) 
	{
		activity.openLinkLog();
	}
	
	final SettingsActivity activity;
}
