/*
 * Holds an Intent together with an untyped list of receivers; both references are fixed when the
 * object is built.
 */
package com.norlavio.senscore;

import android.content.Intent;

import java.util.ArrayList;

final class PendingBroadcast {
	final Intent intent;
	final ArrayList receivers;

	PendingBroadcast( Intent intent, ArrayList receivers) {
		this.intent = intent;
		this.receivers = receivers;
	}
}
