/*
 * On a click, calls invalidateOptionsMenu on the settings activity's storing dialog, then shows
 * that dialog.
 */
package com.norlavio.mobisense;

import android.view.View;

final class SettingsStoringClickListener implements View.OnClickListener 
{
	SettingsStoringClickListener(SettingsActivity a) {
		activity = a;
	}
	
	@Override
	public final void onClick(View v) {
		activity.storingDialog.invalidateOptionsMenu();
		activity.storingDialog.show();
	}
	
	final SettingsActivity activity;
}
