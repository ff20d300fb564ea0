/*
 * Calls openLinkLog on the settings activity passed at construction whenever the view is clicked.
 */
package com.norlavio.mobisense;

import android.view.View;

final class SettingsDiagnosticClickListener implements View.OnClickListener 
{
	SettingsDiagnosticClickListener(SettingsActivity a) {
		activity = a;
	}
	
	@Override
	public final void onClick(View v) 
	{
		activity.openLinkLog();
	}
	
	final SettingsActivity activity;
}
