package com.norlavio.mobisense;

import android.view.View;

/**
 * Reads the clicked view's tag as a PodDisplay and passes it to selectGaugeSensor; a view without
 * a tag does nothing.
 */
final class PodTagClickListener implements View.OnClickListener {
    
    final IndiceActivity activity;

    PodTagClickListener(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
            final PodDisplay pod = (PodDisplay)view.getTag();
            if(pod != null) {
            	activity.selectGaugeSensor(pod);
            }
    }
}
