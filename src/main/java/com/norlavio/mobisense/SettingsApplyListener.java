/*
 * When the apply button is pressed, turns the checked items of storingChoices into two flags for
 * FrameStorage.setStorageActive.
 */
package com.norlavio.mobisense;

import android.content.DialogInterface;

final class SettingsApplyListener implements DialogInterface.OnClickListener {
	
	final SettingsActivity activity;
	
	SettingsApplyListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		boolean firstChecked = false;
		boolean secondChecked = false;
		if (activity.storingChoices.size() > 0) {
			int index = 0;
			while(true) {
				if(index >= activity.storingChoices.size()) {
					break;
				}

				// Index 0 sets the first flag and index 1 the second; other indexes are ignored.
				// Example: [1] gives (false, true), and an empty list gives (false, false).
				int choice = (Integer) activity.storingChoices.get(index);
				if(choice == 0) {
					firstChecked = true;
				} else if(1 == choice) {
					secondChecked = true;
				}

				++index;
			}
		}

		com.norlavio.senscore.podserver.FrameStorage.getInstance().setStorageActive(firstChecked, secondChecked);
	}
}
