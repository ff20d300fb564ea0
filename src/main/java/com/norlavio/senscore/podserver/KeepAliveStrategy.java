package com.norlavio.senscore.podserver;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

final class KeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {
	/** Keep Alive duration in ms to keep open the connection to a remote client in the absence of any other
	 * request. This delay only applies if the server does not choose some other delay.
	 */
	public final static long KEEP_ALIVE_DURATION = 5000L;

	@Override
	public final long getKeepAliveDuration(HttpResponse response,
			HttpContext context) {
		long keepAlive = super.getKeepAliveDuration(response, context);
		// -1 means the response gave no keep-alive header, so 5 s is used instead.
		if (keepAlive == -1) {
			keepAlive = KEEP_ALIVE_DURATION;
		}
		return keepAlive;
	}
}
