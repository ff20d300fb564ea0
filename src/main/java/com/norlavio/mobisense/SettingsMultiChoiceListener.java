/*
 * Tracks which items of the multi-choice dialog are checked by adding or removing their indexes in
 * storingChoices, never holding one twice.
 */
package com.norlavio.mobisense;

import android.content.DialogInterface;

final class SettingsMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    
    final SettingsActivity activity;
    
    SettingsMultiChoiceListener(SettingsActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
            if (isChecked) {
                    if (!activity.storingChoices.contains(which)) activity.storingChoices.add(which);
            } else if (activity.storingChoices.contains(which)) {
                    // Casting to Integer makes this remove(Object), so index 2 removes the value
                    // 2, not the third element.
                    activity.storingChoices.remove((Integer) which);
            }

    }
}
