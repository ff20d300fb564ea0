package com.norlavio.senscore.podserver;

import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.util.LocalMessage;

import org.apache.http.client.ClientProtocolException;

/** <p>One thread that handles client/server communications with the web server.
 * Only a single one is created by RemoteServer.</p>
 */
public final class RemoteServerThread extends Thread {


	public RemoteServerThread(RemoteServer _server) {
		remoteServer = _server;
	}

	final RemoteServer remoteServer;

	/** the main loop, thread never stops as long as system is alive. 
	 * Requests are taken from the send queue, fetched from the server, and the replies are put on the reply queue.
	 */
	@Override
	public final void run() {
		if (SenseApi.debugMode) {
			Thread.currentThread().setName("AccessRemoteServerThread");
		}
		LocalMessage piggy;

		while (true) {
			try {
				// take blocks until a request is available.
				piggy = (LocalMessage) remoteServer.sendQueue.take();
				// SYNCH Post message 
				piggy.payload = RemoteServer.fetchPage(piggy.text);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// A failed request is dropped with no reply. fetchPage's own errors instead give a
				// null payload that is still replied.
				continue;
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			// ASYNCH Send reply
			remoteServer.replyQueue.put(piggy);
		}
	}
}
