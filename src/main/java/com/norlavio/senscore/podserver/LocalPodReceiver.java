/*
 * Receives the pod state-change and scan-discovered broadcasts registered in StatePublisher.start
 * and queues a status update for each local pod; unknown or non-local pods are ignored.
 */
package com.norlavio.senscore.podserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.PodUID;

final class LocalPodReceiver extends BroadcastReceiver {
	final StatePublisher publisher;
	LocalPodReceiver( StatePublisher publisher) {
		this.publisher = publisher;
	}
	@Override
	public final void onReceive(Context c, Intent intent) {
		IpodUID uid = PodUID.findByHash(intent.getIntExtra( "POD_UID", -1));
		if (uid == null) {
			return;
		}
		if (uid.is_local()) {
			this.publisher.queueUpdate(uid);
		}
	}
}
