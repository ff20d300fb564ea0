/*
 * Opens SettingsActivity on click, starting it from the static GraphActivity.activeInstance rather
 * than from the activity passed to the constructor.
 */
package com.norlavio.mobisense;

import android.content.Intent;
import android.view.View;

final class GraphSettingsClickListener implements View.OnClickListener {
    
    final GraphActivity activity;

    GraphSettingsClickListener(GraphActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
            GraphActivity.activeInstance.startActivity(new Intent(GraphActivity.activeInstance, SettingsActivity.class));
    }
}
