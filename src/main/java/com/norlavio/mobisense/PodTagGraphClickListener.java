/*
 * Opens the graph for the pod stored as the clicked view's tag through openGraphActivity; a null
 * tag is ignored.
 */
package com.norlavio.mobisense;

import android.view.View;

final class PodTagGraphClickListener implements View.OnClickListener {
    
    final IndiceActivity activity;

    PodTagGraphClickListener(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
            final PodDisplay pod = (PodDisplay)view.getTag();
            if(pod != null) {
            	activity.openGraphActivity(pod);
            }
    }
}
