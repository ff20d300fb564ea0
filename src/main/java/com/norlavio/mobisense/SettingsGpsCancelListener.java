/*
 * Dialog button handler with an empty body, so gpsChoices and the GPS settings are left unchanged
 * on click.
 */
package com.norlavio.mobisense;

import android.content.DialogInterface;

final class SettingsGpsCancelListener implements DialogInterface.OnClickListener {
    
    final SettingsActivity activity;

    SettingsGpsCancelListener(SettingsActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
