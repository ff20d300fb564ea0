/*
 * Ignores which view was clicked; every click goes straight to IndiceActivity.openPodChooser, with
 * no checks or state of its own.
 */
package com.norlavio.mobisense;

import android.view.View;

/**
 * Find-pod ("+") button handler that opens the pod chooser.
 */
final class IndiceFindPodClickListener implements View.OnClickListener {
    
     final IndiceActivity activity;

    IndiceFindPodClickListener(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
            this.activity.openPodChooser();
    }
}
