/*
 * Per-target counters for one usage: a ring of one-minute slots plus running totals, each keyed by
 * every status name.
 */
package com.norlavio.senscore.log;

import java.util.HashMap;
import java.util.Map;

final class StatsWindow {

	final StorageStats owner;
	Map[] slots;
	Map totals;

	StatsWindow(StorageStats stats) {
		super();
		owner = stats;
		slots = new Map[StorageStats.slotCount];
		int i = 0;
		while (i < StorageStats.slotCount) {
			slots[i] = new HashMap();
			StorageStats.initCounters(slots[i]);

			++i;
		}

		totals = new HashMap();
		StorageStats.initCounters(totals);
	}
}
