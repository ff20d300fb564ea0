package com.norlavio.senscore.podserver;

import com.norlavio.senscore.SenseApi;

/** Resends the INFO message periodically while the pod is active. */
final class InfoResendThread extends Thread {
	final PodServerTypeSensDots pod;
	InfoResendThread(PodServerTypeSensDots _pod) { pod = _pod; }

	/**
	 * Waits for the resend delay then sends the INFO message again if the pod server is active.
	 * Loops while the pod connector is active.
	 */
	public final void run() {
		if (SenseApi.debugMode) {
			Thread.currentThread().setName("PodServerTypeSensDots"+pod.connector.getModel());
		}
		try {
			// The first INFO resend comes one delay (10 min) after start, since onFrame has
			// already sent the first one.
			Thread.sleep(PodServerTypeSensDots.DEVICE_INFO_DELAY );
		} catch (Exception e1) {
			return;
		}
		// The thread ends once the connector goes inactive, and is not restarted because
		// infoThread stays set.
		while (pod.connector.isActive()) {
			// Reads active without the lock.
			if (pod.active) {
				pod.sendInfoFrame();
			}
			try {
				Thread.sleep(PodServerTypeSensDots.DEVICE_INFO_DELAY );
			} catch (Exception e) {
				// ignored
			}
		}
	}
	
}
