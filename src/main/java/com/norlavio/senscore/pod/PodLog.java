/*
 * Formats log lines with an ISO timestamp and a level letter, prints them to standard output, and
 * calls onReset on the given connector. Levels run from 0 for errors to 4 for verbose; a line
 * appears only when enabled is true and its level is at most maxLevel, which by default lets only
 * errors and warnings through.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.util.Utils;

import java.util.HashSet;
import java.util.Set;

public final class PodLog {
    public static boolean enabled = true;
    public static int maxLevel = 1;
    public static PodConnector listener = null;
    /**
     * Connectors that also get onReset for info, debug and verbose lines; adding one twice has no
     * effect.
     */
    public static Set listeners = new HashSet();
    public static void addListener(PodConnector pcc) {
    	listeners.add(pcc);
    }

    private static void logAtLevel(PodConnector pcc, int level, String message) {
	if ( enabled && maxLevel >= level ) {
	    String m = Utils.iso_date(System.currentTimeMillis()) + " " + message;
	    System.out.println(m);
	    // errors and warnings notify any connector, other levels only registered ones
	    if (pcc != null && (level < 2 || listeners.contains(pcc)))
	    	pcc.onReset();
	}
    }
    public static void logError(PodConnector pcc, String tag, String message) {
		logAtLevel(pcc, 0, tag + " E " + message);
	}
    public static void logWarning(PodConnector pcc, String tag, String message) {
		logAtLevel(pcc, 1, tag + " W " + message);
	}

    public static void logInfo(PodConnector pcc, String tag, String message) {
		logAtLevel(pcc, 2, tag + " I " + message);
	    }

    public static void logDebug(PodConnector pcc, String tag, String message) {
		logAtLevel(pcc, 3, tag + " D " + message);
	}
    public static void logVerbose(PodConnector pcc, String tag, String message) {
		logAtLevel(pcc, 4, tag + " V " + message);
	}
}
