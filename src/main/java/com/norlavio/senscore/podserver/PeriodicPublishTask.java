/*
 * Handler task that re-reads the publish settings, then either queues each pod's status or clears
 * the queue when publishing is off, and reschedules itself after the clamped period until stopped.
 */
package com.norlavio.senscore.podserver;

final class PeriodicPublishTask implements Runnable {
	final StatePublisher publisher;
	PeriodicPublishTask(StatePublisher publisher) {
		this.publisher = publisher;
	}
	@Override
	public final void run() {
		if (!this.publisher.stopped) {
			int d = this.publisher.updatePublishPeriod();
			if (this.publisher.isPublisherActive) {
				this.publisher.publishAllPods();
			} else {
				this.publisher.stateQueue.clear();
			}
			this.publisher.handler.postDelayed(this, d);
		}
	}
}
