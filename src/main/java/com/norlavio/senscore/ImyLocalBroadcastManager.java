/*
 * Declares the in-process broadcast bus: register a receiver under an IntentFilter, send an Intent
 * to matching receivers, and unregister a receiver.
 */
package com.norlavio.senscore;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * ImyLocalBroadcastManager.
 */
public interface ImyLocalBroadcastManager {

	boolean sendBroadcast(Intent intent);
	
	void registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter);
	
	void unregisterReceiver(BroadcastReceiver receiver);
}
