/*
 * Dialog button handler that passes the activity, and the pod captured at construction, to the
 * static IndiceActivity.removePod, ignoring the reported button index.
 */
package com.norlavio.mobisense;

import android.content.DialogInterface;

final class PodRemoveConfirmListener implements DialogInterface.OnClickListener {
    
    final IndiceActivity activity;
    
    private final PodDisplay pod;

    PodRemoveConfirmListener(IndiceActivity activity, PodDisplay pod) {
	    this.activity = activity;
    	this.pod = pod;
    }

    @Override
	public final void onClick(DialogInterface dialog, int which) {
            IndiceActivity.removePod(activity, pod);
    }
}
