/*
 * Runs a watchdog loop that wakes once per connector timeout and checks the oldest pending
 * request. Once that request has waited longer than the timeout, the loop either resends it or,
 * when its retries are used up, drops every pending request and reconnects the pod. The loop skips
 * checks while the connector is inactive. It ends when running is cleared or the API reports that
 * exit is required.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.Utils;

final class CtlRequestThread extends Thread {
    final AsyncBTConnector connector;
    boolean running;
    private final String threadName;

    CtlRequestThread(AsyncBTConnector connector) {
        threadName = "CtlRequestThread_" + connector.uid;
        this.connector = connector;
        running = false;
    }

    @Override
    public final void run() {
        setName(threadName);
        running = true;
        MyLog.e(threadName, "**** start");
        while (running) {
            try {
                // Because the loop sleeps a full timeout per pass, a request can wait up to about
                // twice the timeout before it is acted on.
                Thread.sleep(connector.timeoutMillis);
            } catch (InterruptedException e) {
            }
            if (SenseApi.instance().is_exit_required()) break;
            if (!connector.active) continue;
            synchronized (connector.requestLock) {
            	if (!connector.pendingRequests.isEmpty()) {
            		PendingRequest req = (PendingRequest) connector.pendingRequests.get(0);
            		// Only the head of the list is examined, so later requests wait behind it.
            		if (System.currentTimeMillis() - req.sentAt > connector.timeoutMillis) {
            			// Decrementing before the test means a request that starts with
            			// retriesLeft 3 is resent twice, then fails on its third timeout.
            			if (--req.retriesLeft <= 0) {
            				MyLog.e(threadName, "Expected reply failure, timeout for type " + req.type);
            				
            				MyLog.e(threadName, "for request: " + Utils.display_hexa(req.frame));
            				
            				// forget about it
            				req.sentAt = 0;
            				connector.pendingRequests.clear();
            				// disconnect the pod
            				connector.disconnect(true);
                			connector.connect();
            			} else {
                			MyLog.w(threadName, "Expected reply RETRY, timeout for type " + req.type);
                			// Resetting sentAt restarts the timeout window for the resent frame.
                			req.sentAt = System.currentTimeMillis();
                			connector.writeBytes(req.frame);
            			}
            		}
            	}
            }
        }
        running = false;
        MyLog.e(threadName, "**** exit");
    }
}
