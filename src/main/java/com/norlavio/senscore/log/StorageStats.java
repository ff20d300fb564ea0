/*
 * Counts storage status events per usage and target, in a rolling window of one-minute slots and
 * in all-time totals. Each mark method records the event twice under the class lock, once for the
 * given target and once under the key "TOTAL". record creates the StorageStats for a usage and the
 * StatsWindow for a target on first use. It then moves the usage's minute clock forward, clearing
 * passed slots, before adding to the current slot and the totals.
 */
package com.norlavio.senscore.log;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableLong;

public final class StorageStats {

	protected static final String[] statusNames = { "TO_SEND", "PENDING", "SENT_OK", "NOT_SENT_ERR", "DELETED" };

	static int slotCount = 5;

	/**
	 * Built once at class load from slotCount, giving " during last 5 mn".
	 */
	static String windowLabel = " during last " + slotCount + " mn";

	static Map statsByOwner = new HashMap();
	static final Object lock = new Object();
	protected final String statsName = "StorageStats";
	protected Map windowsByKey;
	int currentSlot;
	long windowStart;

	protected StorageStats() {
		long now = System.currentTimeMillis();
		windowsByKey = new HashMap();
		currentSlot = 0;
		// Rounded down to a whole minute, for example 125000 ms becomes 120000.
		windowStart = (now / 60000) * 60000;
	}

	/**
	 * Clears each slot passed over since windowStart, in every window of this usage. For example,
	 * with currentSlot 1 and 2 minutes elapsed, slots 2 and 3 are cleared and currentSlot becomes
	 * 3. A gap longer than slotCount clears every slot once.
	 */
	private synchronized void advanceWindow(long now) {
		int elapsedMinutes = (int) ((now - windowStart) / 60000);

		if (elapsedMinutes > 0) {
			// Only whole minutes are added, so after 150 s windowStart moves by 120000 and the
			// remaining 30 s count toward the next minute.
			windowStart = windowStart + elapsedMinutes * 60000L;

			int emptiedCount = elapsedMinutes > slotCount ? slotCount : elapsedMinutes;
			int slotToEmpty = (currentSlot + 1) % slotCount;
			for (int i = 0; i < emptiedCount; i++) {
				for (Object alignedWindow: windowsByKey.values()) {
					Map emptiedSlots = ((StatsWindow) alignedWindow).slots[slotToEmpty];
					for (String name: statusNames) {
						((MutableLong) emptiedSlots.get(name)).setValue(0L);
					}
				}

				slotToEmpty = (slotCount + slotToEmpty + 1) % slotCount;
			}

			currentSlot = (currentSlot + emptiedCount) % slotCount;
		}
	}

	public static void markPending(Object usage, Object target) {
		synchronized (lock) {
			long now = System.currentTimeMillis();
			// PENDING is recorded with -1, while the other mark methods record +1.
			record(usage, target, "PENDING", now, -1);
			record(usage, "TOTAL", "PENDING", now, -1);
		}
	}

	/**
	 * The clock is kept per usage, so advancing it clears the passed slots in every target's
	 * window under that usage.
	 */
	private static synchronized void record(Object usage, Object target, String status, long now, Number amount) {
		StorageStats stats = (StorageStats) statsByOwner.get(usage);
		if (stats == null) {
			stats = new StorageStats();
			statsByOwner.put(usage, stats);
		}

		StatsWindow window = (StatsWindow) stats.windowsByKey.get(target);
		if (window == null) {
			window = new StatsWindow(stats);
			stats.windowsByKey.put(target, window);
		}

		// Advancing first makes the count land in the slot for now, not in one that is about to be
		// cleared.
		stats.advanceWindow(now);
		((MutableLong) window.slots[stats.currentSlot].get(status)).add(amount);
		((MutableLong) window.totals.get(status)).add(amount);
	}

	/**
	 * advanceWindow and record expect a counter for every status name, which this puts in place.
	 */
	protected static void initCounters(Map counters) {
		for (String name: statusNames) {
			counters.put(name, new MutableLong(0L));
		}
	}

	public static void markSentOk(Object usage, Object target) {
		synchronized (lock) {
			long now = System.currentTimeMillis();
			record(usage, target, "SENT_OK", now, 1);
			record(usage, "TOTAL", "SENT_OK", now, 1);
		}
	}

	public static void markNotSentError(Object usage, Object target) {
		synchronized (lock) {
			long now = System.currentTimeMillis();
			record(usage, target, "NOT_SENT_ERR", now, 1);
			record(usage, "TOTAL", "NOT_SENT_ERR", now, 1);
		}
	}

	public static void markDeleted(Object usage, Object target) {
		synchronized (lock) {
			long now = System.currentTimeMillis();
			record(usage, target, "DELETED", now, 1);
			record(usage, "TOTAL", "DELETED", now, 1);
		}
	}
}
