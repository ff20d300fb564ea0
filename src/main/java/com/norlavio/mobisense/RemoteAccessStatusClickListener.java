package com.norlavio.mobisense;

import android.view.View;
import android.widget.Toast;

/**
 * Shows the remote server state as a toast: 1 is OFF, 3 is ON, anything else is unknown.
 */
final class RemoteAccessStatusClickListener implements View.OnClickListener {
    
    final IndiceActivity activity;

    RemoteAccessStatusClickListener(IndiceActivity activity) {
	    this.activity = activity;
    }

    @Override
	public final void onClick(View v) {
	final String state;
	switch(this.activity.remoteServerState) {
	   case 1:
	       state = "OFF";
	       break;
	   case 3:
		state = "ON";
	    break;
	   default:
		state = "unknown";
	    break;
	}

	    this.activity.showToast(Toast.makeText(this.activity, "Remote access is " + state, Toast.LENGTH_LONG));
	}
}
