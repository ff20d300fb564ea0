package com.norlavio.senscore;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * Links a receiver to its filter; the queued flag is the only mutable state.
 */
final class ReceiverRecord {
	boolean queued;
	final IntentFilter filter;
	final BroadcastReceiver receiver;

	ReceiverRecord( IntentFilter filter, BroadcastReceiver receiver) {
		this.filter = filter;
		this.receiver = receiver;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder( 128);
		builder.append("Receiver{");
		builder.append( this.receiver);
		builder.append( " filter=");
		builder.append( this.filter);
		builder.append("}");
		return builder.toString();
	}
}
