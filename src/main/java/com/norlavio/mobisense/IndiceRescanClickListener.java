package com.norlavio.mobisense;

import android.view.View;

/**
 * Rescan button handler that shows the standing tip.
 */
final class IndiceRescanClickListener implements View.OnClickListener {
    
    final IndiceActivity activity;

    IndiceRescanClickListener(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
            this.activity.showStandingTip();
    }
}
