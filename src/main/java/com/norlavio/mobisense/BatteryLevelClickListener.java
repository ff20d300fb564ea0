/*
 * Shows a short toast with the battery level that updateBatteryDisplay returns for the first entry
 * of IndiceActivity.pods.
 */
package com.norlavio.mobisense;

import android.view.View;
import android.widget.Toast;

final class BatteryLevelClickListener implements View.OnClickListener {
    
    final IndiceActivity activity;

    BatteryLevelClickListener(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
    	// The pods list must not be empty, since get(0) throws before any toast is built.
    	activity.showToast(Toast.makeText(activity.sensApplication, "Actual battery level: " + 
                                    activity.updateBatteryDisplay((PodDisplay)IndiceActivity.pods.get(0)), Toast.LENGTH_SHORT));
    }
}
