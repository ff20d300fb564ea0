/*
 * Relays local broadcasts from local pods to the remote server. It finds the pod from the hash in
 * the "POD_UID" extra. Sensor-data-update intents are queued on the server's sensorDataHandler.
 * State-change intents are checked but trigger nothing.
 */
package com.norlavio.senscore.podserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.PodManager;
import com.norlavio.senscore.PodUID;
import com.norlavio.senscore.pod.PodConnector;

/** Listens to pod state changes and sensor data updates of local pods. */
final class PodStateReceiver extends BroadcastReceiver {
	final RemoteServer remoteServer;
	PodStateReceiver(RemoteServer _server) { remoteServer = _server; }

	@Override
	public final void onReceive(Context context, Intent intent) {
		IpodUID uid;
		// A missing extra gives -1, which is passed to findByHash unchanged.
		uid = PodUID.findByHash(intent.getIntExtra("POD_UID", -1));
		// Unknown hashes, non-local pods and pods without a connector are silently dropped.
		if (uid != null && uid.is_local()) {
			String action = intent.getAction();
			PodConnector _connector = PodManager.getConnector(uid);
			if (_connector != null) {
				if ("com.norlavio.senscore.ACTION_POD_STATE_CHANGE".equals(action)) {
					if (_connector.isOnline()) {
						// nothing to do when the pod comes online
					}
				} else if ("com.norlavio.senscore.ACTION_SENSOR_DATA_UPDATE".equals(action))
					remoteServer.sensorDataHandler.enqueue(intent);
			}
		}
	}
	

}
