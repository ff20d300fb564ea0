package com.norlavio.senscore.podserver;

import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.BoundedQueue;

/** Consumer queue that sends DATA messages to the server in the order they were queued,
 * each time the thread is woken up.
 */
final class DataSenderThread extends Thread {
	/**
	 * Holds at most 100 messages.
	 */
	BoundedQueue messageQueue = new BoundedQueue(100);
	boolean stopRequested = false;
	boolean wakeRequested = false;
	final PodServerTypeSensDots pod;
	/** Builds a DataSenderThread */
	DataSenderThread(PodServerTypeSensDots owner) { pod = owner; }

	public final void requestWake() {
		// The flag is neither volatile nor synchronized, so the loop may see the change late.
		wakeRequested = true;
	}
	
	/** Consumer thread. Stops on request or when no message is returned. */
	@Override
	public final void run() {
		if (SenseApi.debugMode) {
			Thread.currentThread().setName("AsynchThreadWithServer " +pod.connector.getModel());
		}
		// Each wake request lets one message through. Between requests the loop polls every 100
		// ms.
		while (!stopRequested) {
			if (wakeRequested) {
				wakeRequested = false;
				MyLog.d("PodServerTypeSensDots", "wait for msg to server>");
				Object x = messageQueue.take();
				// A null item or a stop request ends the thread for good.
				if (stopRequested || x == null)
					break;

				pod.sendToServer((byte[]) x);
			} else {
				// wakeup soon to check again
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

}
