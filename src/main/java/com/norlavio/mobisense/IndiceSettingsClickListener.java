/*
 * On every click, builds an explicit intent for SettingsActivity from the stored IndiceActivity,
 * which then starts it.
 */
package com.norlavio.mobisense;

import android.content.Intent;
import android.view.View;

final class IndiceSettingsClickListener implements View.OnClickListener {
    
    final IndiceActivity activity;

    IndiceSettingsClickListener(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final Intent intent = new Intent(this.activity, SettingsActivity.class);
        this.activity.startActivity(intent);
    }
}
