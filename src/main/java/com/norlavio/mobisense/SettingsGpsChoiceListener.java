/*
 * Keeps gpsChoices as the set of checked item indexes as the user toggles them, adding each index
 * at most once.
 */
package com.norlavio.mobisense;

import android.content.DialogInterface;

final class SettingsGpsChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    
    final SettingsActivity activity;

    SettingsGpsChoiceListener(SettingsActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
            if (isChecked) {
                    if (!activity.gpsChoices.contains(which)) activity.gpsChoices.add(which);
            } else if (activity.gpsChoices.contains(which)) {
                    // The Integer cast selects remove(Object), which removes the index value
                    // rather than the element at that position.
                    activity.gpsChoices.remove((Integer) which);
            }
    }
}
