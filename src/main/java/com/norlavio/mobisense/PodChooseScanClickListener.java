/*
 * Forwards each click, whatever view it came from, to PodChooseActivity.openPodSelect.
 */
package com.norlavio.mobisense;

import android.view.View;

final class PodChooseScanClickListener implements View.OnClickListener {
    
    final PodChooseActivity activity;

    PodChooseScanClickListener(PodChooseActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
            this.activity.openPodSelect();
    }
}
