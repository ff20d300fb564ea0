/*
 * When the apply button is pressed, turns the checked items in gpsChoices into two flags and
 * passes them to GpsSettings.setGps.
 */
package com.norlavio.mobisense;

import android.content.DialogInterface;

final class SettingsGpsApplyListener implements DialogInterface.OnClickListener {
    
    final SettingsActivity activity;

    SettingsGpsApplyListener(SettingsActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	boolean firstChecked = false;
    	boolean secondChecked = false;
	if (this.activity.gpsChoices.size() > 0) {
		int index = 0;
		while(true) {
			if(index >= this.activity.gpsChoices.size()) {
				break;
			}

			// Item 0 sets the first flag and item 1 the second, in either list order; other
			// indexes are ignored, so [1, 0] gives (true, true).
			int choice = (Integer) this.activity.gpsChoices.get(index);
			if(choice == 1) {
				secondChecked = true;
			} else if(choice == 0) {
				firstChecked = true;
			}

			++index;
		}
	}

	com.norlavio.senscore.GpsSettings.getInstance().setGps(firstChecked, secondChecked);
    }
}
