/*
 * Keeps PodChooseActivity in step with scan results: pod discovered, pod lost and pod state change
 * broadcasts each log a debug line and call refreshPodState for the pod named in the intent. Other
 * actions are logged as errors.
 */
package com.norlavio.mobisense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;

final class PodChooseEventReceiver extends BroadcastReceiver {

    final PodChooseActivity activity;

    PodChooseEventReceiver(PodChooseActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = null;
        IpodUID uid = null;
        action = intent.getAction();
        // Intents without an action are ignored.
        if (action != null) {

            // The pod is resolved from the POD_UID int extra, which defaults to -1, before the
            // action is checked, so the lookup also runs for unhandled actions.
            final int podId = intent.getIntExtra("POD_UID", -1);
            uid = SenseApi.instance().get_pod(podId);
            if ("com.norlavio.senscore.ACTION_POD_SCAN_DISCOVERED" == action) {
                MyLog.d("SensPodChooseActivity",
                        "scanned pod discovered: " + uid);
                PodChooseActivity.refreshPodState(this.activity, uid);
                return;
            }

            if ("com.norlavio.senscore.ACTION_POD_SCAN_LOST" == action) {
                MyLog.d("SensPodChooseActivity", "scanned pod lost: " + uid);
                PodChooseActivity.refreshPodState(this.activity, uid);
                return;
            }

            if ("com.norlavio.senscore.ACTION_POD_STATE_CHANGE" == action) {
                MyLog.d("SensPodChooseActivity", "scanned pod state changed: " + uid);
                PodChooseActivity.refreshPodState(this.activity, uid);
                return;
            }

            MyLog.e("SensPodChooseActivity", "Unhandled action " + action);
        }
    }
}
