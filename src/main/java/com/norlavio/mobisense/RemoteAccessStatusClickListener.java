package com.norlavio.mobisense;

import android.view.View;
import android.widget.Toast;

import com.norlavio.senscore.Constant;

/**
 * Shows the remote server state as a toast: unconnected is OFF, connected is ON, anything else is unknown.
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
	   case Constant.CNCTION_UNCONNECTED:
	       state = "OFF";
	       break;
	   case Constant.CNCTION_CONNECTED:
		state = "ON";
	    break;
	   default:
		state = "unknown";
	    break;
	}

	    this.activity.showToast(Toast.makeText(this.activity, "Remote access is " + state, Toast.LENGTH_LONG));
	}
}
