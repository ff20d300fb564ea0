/*
 * Broadcasts the remote-server state: it sends false once, then every second sends true only when
 * both the data sender socket and the state publisher are connected. It never stops.
 */
package com.norlavio.senscore.podserver;

import com.norlavio.senscore.SenseApi;

final class NetworkStatePoller extends Thread 	{
	
	final NetworkStatus status;
	NetworkStatePoller(NetworkStatus status) {
	    super();
	    this.status = status;
	}

	@Override
	public final void run() {
		if(SenseApi.debugMode)    	
		    Thread.currentThread().setName("ThreadState");
		
		status.broadcastState(false);
	
		for (;;) {
			try {
			     Thread.sleep(1000L);
			} catch (Exception e) {
			}
			status.broadcastState(NodeJsDataSender.isConnected() && StatePublisher.getInstance().isConnected());
		}
	}
}
