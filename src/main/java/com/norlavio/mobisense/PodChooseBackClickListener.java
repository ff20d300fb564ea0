package com.norlavio.mobisense;

import android.view.View;

/**
 * Back button handler on the chooser; it cancels the chooser.
 */
final class PodChooseBackClickListener implements View.OnClickListener {
    
    final PodChooseActivity activity;

    PodChooseBackClickListener(PodChooseActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Leaving the chooser is left wholly to PodChooseActivity.cancel.
        this.activity.cancel();
    }
}
