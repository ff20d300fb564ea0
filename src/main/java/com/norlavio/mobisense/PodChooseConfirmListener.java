package com.norlavio.mobisense;

import android.content.DialogInterface;

import com.norlavio.senscore.IpodUID;

/**
 * Dialog button handler that removes from the favorites the pod given when the listener was built.
 * The uid is fixed at construction, and the button index is ignored.
 */
final class PodChooseConfirmListener implements DialogInterface.OnClickListener {

    final PodChooseActivity activity;

    private final IpodUID uid;

    PodChooseConfirmListener(PodChooseActivity activity, IpodUID uid) {
        this.activity = activity;
        this.uid = uid;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.removeFavorite(this.uid);
    }
}
