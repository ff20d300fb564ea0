/*
 * Asks IndiceActivity to refresh the location on each click, always passing true to
 * updateLocation.
 */
package com.norlavio.mobisense;

import android.view.View;

final class IndiceLocationClickListener implements View.OnClickListener {
    
    final IndiceActivity activity;

    IndiceLocationClickListener(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
    	activity.updateLocation(true);
    }
}
