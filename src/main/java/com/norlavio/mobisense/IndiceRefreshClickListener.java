package com.norlavio.mobisense;

import android.view.View;

/**
 * Refresh button handler that opens the pod chooser.
 */
final class IndiceRefreshClickListener implements View.OnClickListener {
    
     final IndiceActivity activity;

    IndiceRefreshClickListener(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
            this.activity.openPodChooser();
    }
}
