/*
 * Keeps one process-wide millisecond offset under a lock; setOffset replaces it rather than adding
 * to it, and getSyncedTime adds it to the system clock.
 */
package com.norlavio.senscore;

// Current time shifted by a settable offset.
public final class TimeSync {

	static long offsetMillis = 0;

	private static Object lock = new Object();

	public static long getSyncedTime() {
		synchronized (lock) {
			return System.currentTimeMillis() + offsetMillis;
		}
	}

	public static void setOffset(long millis) {
		synchronized (lock) {
			offsetMillis = millis;
		}
	}

}
