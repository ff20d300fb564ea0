/*
 * On each click, shows the GPS choice dialog held by SettingsActivity, invalidating its options
 * menu first.
 */
package com.norlavio.mobisense;

import android.view.View;

final class SettingsGpsClickListener implements View.OnClickListener {
    
    final SettingsActivity activity;

    SettingsGpsClickListener(SettingsActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
    	activity.gpsDialog.invalidateOptionsMenu();
    	activity.gpsDialog.show();
    }
}
