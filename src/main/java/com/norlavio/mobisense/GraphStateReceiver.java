/*
 * Routes GraphActivity broadcasts: pod state changes go to updateConnectionState, sensor data goes
 * to handleSensorData, and any other action is only logged at debug level.
 */
package com.norlavio.mobisense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlavio.senscore.log.MyLog;

final class GraphStateReceiver extends BroadcastReceiver {
    
     final GraphActivity activity;

    GraphStateReceiver(GraphActivity activity) {
	    this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // An intent without an action is dropped without logging.
        if(action != null) {
                if("com.norlavio.senscore.ACTION_POD_STATE_CHANGE" == action) {
                        this.activity.updateConnectionState(intent);
                } else if("com.norlavio.senscore.ACTION_SENSOR_DATA_CHANGED" == action) {
                        this.activity.handleSensorData(intent);
                } else {
                    MyLog.d("GraphActivity", "Unhandled action " + action);
                }
        }
   }
}
