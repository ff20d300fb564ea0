/*
 * Tracks network availability through ConnectivityManager and broadcasts the remote-server
 * connection state through the local broadcast manager. It is a lazily created singleton; start
 * stores the context and launches a NetworkStatePoller, which calls broadcastState each second.
 * Both isNetworkAvailable and broadcastState depend on the context that start stored.
 */
package com.norlavio.senscore.podserver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norlavio.senscore.Constant;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.SenseApiImpl;
import com.norlavio.senscore.log.MyLog;

public final class NetworkStatus {   
	
	ConnectivityManager connectivityManager;
	protected static NetworkStatus instance = null;
	boolean online = false;
	protected Context context;
	/**
	 * Starts as true, so the first check that finds no network logs a disconnection, while the
	 * first online check logs nothing.
	 */
	boolean previouslyOnline = true;
	
	public static NetworkStatus getInstance() {
	    if (instance == null)
	    	instance = new NetworkStatus();
	    return instance;
	}

	protected final void broadcastState(boolean connected) {
	    // Nothing is broadcast unless SenseApiImpl.sendAllowed is set.
	    if (SenseApiImpl.sendAllowed) {
	    	Intent intent = new Intent("com.norlavio.senscore.ACTION_REMOTE_SERVER_STATE");
	    	intent.putExtra("KEY_REMOTE_SERVER_STATE", connected ? Constant.CNCTION_CONNECTED : Constant.CNCTION_UNCONNECTED);
	      MyLocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	    }
	}

	public final boolean start(Context appContext) {
		context = appContext;
		new NetworkStatePoller(this).start();
		// Always returns false.
		return false;
	}

	/**
	 * Requires start first to set the context; without it the exception is caught and false is
	 * returned.
	 */
	public final boolean isNetworkAvailable() {		
		// Reset first, so any exception below leaves the result false.
		online = false;
		try {
			this.connectivityManager = ((ConnectivityManager) this.context.getSystemService("connectivity"));
			NetworkInfo net = this.connectivityManager.getActiveNetworkInfo();
			if (net != null) {
			    if (net.isAvailable() && net.isConnected())
			    	online = true;
			}
			// previouslyOnline is updated only in debug mode, so it changes only while debugMode
			// is on.
			if(SenseApi.debugMode) {
        	  if (online && ! previouslyOnline) {
        		  previouslyOnline = online;
        		  MyLog.i("NetStatus", "Internet access now available");
        	  } else if (! online && previouslyOnline) {
        		  previouslyOnline = online;
        		  MyLog.i("NetStatus", "Intenet access now DISconnected");
        	  }
			}
		} catch (Exception e) {
			MyLog.v("NetStatus", e.toString());
		}
		return this.online;
	}
}
