package com.norlavio.mobisense;

import android.view.View;

/**
 * Second button that also starts a location update request; it does the same thing as the first.
 */
final class IndiceEnableSecondClickListener implements View.OnClickListener {
    
    final IndiceActivity activity;

    IndiceEnableSecondClickListener(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
    	activity.updateLocation(true);
    }
}
