/*
 * Drains a queue of up to 200 sensor-data intents on a background thread and writes each resolved
 * frame through FrameStorage.storeFrame. The loop ends only when the storage's stopped flag is
 * set; an exception is logged and the next intent is taken.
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

public final class FrameStorageThread extends Thread {
	final FrameStorage storage;
	BoundedQueue eventQueue = new BoundedQueue(200);
	
	FrameStorageThread(FrameStorage storage) {
		this.storage = storage;
	}
	
	public final void enqueue(Intent intent) {
		eventQueue.put(intent);
	}
	
	@Override
	public final void run() {
        if (SenseApi.debugMode) {
			Thread.currentThread().setName("RemoteServer.HandleEventThread");
        }
		while (!this.storage.stopped) {
			try {
				Intent intent = (Intent)eventQueue.take();
				// Intents are still taken while storing is off, so the queue keeps draining; they
				// are simply discarded.
				if ( intent == null || !this.storage.isStoring) {
					continue;
				}
				String action = intent.getAction();
				PodUID uid = PodUID.findByHash(intent.getIntExtra("POD_UID", -1));
				if (uid == null) {
					continue;
				}
				PodConnector pc = PodManager.getConnector(uid);
				if (pc == null) {
					continue;
				}
				if ("com.norlavio.senscore.ACTION_SENSOR_DATA_UPDATE".equals(action)) {
					// POD_MSG_INDEX selects a frame held by SenseApi; an index with no frame,
					// including the -1 default, gives null and the intent is dropped.
					SensorFrame frame = SenseApi.instance().get_frame(intent.getIntExtra("POD_MSG_INDEX", -1));
					if ( frame == null ) {
						MyLog.e("HandleEventThread", "BUG no frame found by index ");
						continue;
					}
					this.storage.storeFrame(pc, frame);
				}
			} catch (Exception e) {
				MyLog.e("HandleEventThread", e.toString());
				e.printStackTrace();
				continue;
			}
		}
	}
}
