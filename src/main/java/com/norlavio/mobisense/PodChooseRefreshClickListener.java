package com.norlavio.mobisense;

import android.view.View;

/**
 * Refresh button handler on the chooser; it cancels the chooser.
 */
final class PodChooseRefreshClickListener implements View.OnClickListener {
    
    final PodChooseActivity activity;

    PodChooseRefreshClickListener(PodChooseActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.cancel();
    }
}
