/*
 * Background consumer for a RemoteServer that takes pod intents from a queue of up to 200. It
 * turns state changes into notifyPodStates calls and sensor-data updates into dispatchFrame calls.
 * The while(true) loop has no exit path; exceptions are logged and the loop continues.
 */
package com.norlavio.senscore.podserver;

import android.content.Intent;

import com.norlavio.senscore.PodManager;
import com.norlavio.senscore.PodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.PodConnector;
import com.norlavio.senscore.util.BoundedQueue;

public final class PodEventThread extends Thread {
	final RemoteServer server;
	BoundedQueue eventQueue = new BoundedQueue(200);
	
	PodEventThread(RemoteServer server) {
		this.server = server;
	}
	
	public final void enqueue(Intent intent) {
		eventQueue.put(intent);
	}
	
	@Override
	public final void run() {
        if (SenseApi.debugMode) {
			Thread.currentThread().setName("RemoteServer.HandleEventThread");
        }
		while (true) {
			try {
				Intent intent = (Intent)eventQueue.take();
				if ( intent == null ) {
					continue;
				}
				String action = intent.getAction();
				PodUID uid = PodUID.findByHash(intent.getIntExtra("POD_UID", -1));
				if (uid == null) {
					continue;
				}
				PodConnector pod = PodManager.getConnector(uid);
				if (pod == null) {
					continue;
				}
				if ("com.norlavio.senscore.ACTION_POD_STATE_CHANGE".equals(action)) {
					// A state change is reported only if the pod is online when the intent is
					// handled; other state changes are dropped.
					if (pod.isOnline()) {
						this.server.notifyPodStates();
					}
				} else if ("com.norlavio.senscore.ACTION_SENSOR_DATA_UPDATE".equals(action)) {
					// The frame is fetched from SenseApi by POD_MSG_INDEX; if no frame exists for
					// that index, an error is logged and the intent is skipped.
					SensorFrame frame = SenseApi.instance().get_frame(intent.getIntExtra("POD_MSG_INDEX", -1));
					if ( frame == null ) {
						MyLog.e("HandleEventThread", "BUG no frame found by index ");
						continue;
					}
					this.server.dispatchFrame(pod, frame);
				}
			} catch (Exception e) {
				MyLog.e("HandleEventThread", e.toString());
				e.printStackTrace();
				continue;
			}
		}
	}
}
