package com.norlavio.mobisense;

import android.view.View;

/**
 * Info text handler that shows the standing tip.
 */
final class IndiceTipClickListener implements View.OnClickListener {
    
    final IndiceActivity activity;

    IndiceTipClickListener(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
            // The clicked view is not used; the tip comes from the activity alone.
            this.activity.showStandingTip();
    }
}
