/*
 * Opens the sender's socket whenever the sender runs, the network is up and no socket exists,
 * checking once a second. The constructor runs this object as the Runnable of a new Thread rather
 * than starting it directly. A successful connect call sets only the connected flag;
 * socketConnected, which lets NodeJsDataSender send, is set later by the server's "connect" reply.
 * Any failure clears the socket and both flags, so the next pass tries again.
 */
package com.norlavio.senscore.podserver;

import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;

import io.socket.SocketIO;

import java.io.IOException;

// Opens the socket connection of the sender while it runs and the network is available.
final class ConnectionMonitor extends Thread {

    final NodeJsDataSender sender;

    ConnectionMonitor(NodeJsDataSender sender) {
        this.sender = sender;
        new Thread(this).start();
    }

    @Override
    public final void run() {
        if(SenseApi.debugMode)    	
            Thread.currentThread().setName("Thread_connection");

        // The loop stops when the sender's run loop ends and clears running.
        while (sender.running)
            try {
                try {
                    Thread.sleep(1000L);
                } catch (Exception interrupted) {
                    MyLog.e(NodeJsDataSender.TAG, "network unavailable");
                }
                if (!NetworkStatus.getInstance().isNetworkAvailable()) {
                    MyLog.e(NodeJsDataSender.TAG, "network unavailable");
                } else {
                    if (sender.socket == null) {
                    	        MyLog.e(NodeJsDataSender.TAG, "establish connection");
                                sender.socket = new SocketIO();
                                // NodeJsDataSender.instance receives the socket callbacks, so
                                // replies and disconnects reach the sender object.
                                sender.socket.connect(RemoteServer.getInstance().getServerAddress(), NodeJsDataSender.instance);
                                sender.connected = true;
                    }
                }
            }
            catch (IOException ioe)
            {
            	// The log grows with each failure; starting from null, the first failure gives the
            	// text "null", a newline, the exception and a space.
            	sender.errorLog = (new StringBuilder(String.valueOf(sender.errorLog))).append("\n").append(ioe).append(" ").toString();
            	sender.connected = false;
            	sender.socketConnected = false;
            	sender.socket = null;
            	MyLog.w(NodeJsDataSender.TAG, sender.errorLog);
            }
            catch (Exception exception) {                	
                sender.errorLog = (new StringBuilder(String.valueOf(sender.errorLog))).append("\n").append(exception).append(" ").toString();
                sender.connected = false;
                sender.socketConnected = false;
                sender.socket = null;
            	MyLog.e(NodeJsDataSender.TAG, exception.toString());
            }
    }
}
