/*
 * Handler that runs on the Looper it is given: a MSG_EXEC_PENDING_BROADCASTS message makes the
 * manager deliver its pending broadcasts on that looper's thread, and any other message goes to
 * the base Handler.
 */
package com.norlavio.senscore;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class BroadcastHandler extends Handler {
	
	final MyLocalBroadcastManager manager;

	BroadcastHandler( MyLocalBroadcastManager manager, Looper looper) {
		super( looper);
		this.manager = manager;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case MyLocalBroadcastManager.MSG_EXEC_PENDING_BROADCASTS:
			this.manager.executePendingBroadcasts();
			return;
		default:
			super.handleMessage(msg);
		}
	}
}
