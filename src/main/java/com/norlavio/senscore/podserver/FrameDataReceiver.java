/*
 * Forwards sensor-data-update broadcasts for local pods that have a known connector to the frame
 * storage thread's queue, so file writing happens away from the broadcast callback.
 */
package com.norlavio.senscore.podserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.PodManager;
import com.norlavio.senscore.PodUID;
import com.norlavio.senscore.pod.PodConnector;

final class FrameDataReceiver extends BroadcastReceiver {
	final FrameStorage storage;
	FrameDataReceiver(FrameStorage storage) {
		this.storage = storage;
	}
	@Override
	public final void onReceive(Context c, Intent intent) {
		// An intent without a POD_UID extra is looked up with -1, and a failed lookup drops the
		// intent.
		IpodUID uid = PodUID.findByHash(intent.getIntExtra( "POD_UID", -1));
		if (uid == null) {
			return;
		}
		if (!uid.is_local()) {
			return;
		}
		String action = intent.getAction();
		PodConnector pc = PodManager.getConnector(uid);
		if (pc == null) {
			return;
		}
		if ("com.norlavio.senscore.ACTION_SENSOR_DATA_UPDATE".equals(action)) {
			this.storage.storageThread.enqueue(intent);
		}
	}
}
