/*
 * Dialog button handler that does nothing on click, leaving storingChoices and FrameStorage
 * untouched.
 */
package com.norlavio.mobisense;

import android.content.DialogInterface;

final class SettingsCancelListener implements DialogInterface.OnClickListener {
    
    final SettingsActivity activity;

    SettingsCancelListener(SettingsActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
