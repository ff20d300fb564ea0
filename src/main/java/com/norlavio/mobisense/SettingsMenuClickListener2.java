package com.norlavio.mobisense;

import android.view.View;

/**
 * Opens the GPS dialog, refreshing its options menu first.
 */
final class SettingsMenuClickListener2 implements View.OnClickListener {
    
    final SettingsActivity activity;

    SettingsMenuClickListener2(SettingsActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
    	activity.gpsDialog.invalidateOptionsMenu();
    	activity.gpsDialog.show();
    }
}
