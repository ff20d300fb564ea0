/*
 * Sends queued frames to the remote server over a SocketIO connection and handles the server's
 * JSON replies. The send method puts messages into a static bounded queue; the worker thread
 * started by getInstance takes them and sends each one only while socketConnected is true. A
 * ConnectionMonitor started from run opens the socket, and the server's "connect" reply sets
 * socketConnected, which enables sending. Errors and disconnects clear the socket and flags so the
 * monitor reconnects, and a send failure ends the worker until the next getInstance call restarts
 * it.
 */
package com.norlavio.senscore.podserver;

import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.log.StorageStats;
import com.norlavio.senscore.util.BoundedQueue;
import com.norlavio.senscore.util.LocalMessage;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends queued frames to the remote server over a socket connection
 * and handles the server's replies.
 */

public final class NodeJsDataSender
 implements IOCallback, Runnable
{
	protected static String TAG = "DataSenderNodeJS";

	/**
	 * Static and replaced by each constructor run, so frames queued before a new instance is built
	 * are lost.
	 */
	private static BoundedQueue frameQueue = null;
	public static NodeJsDataSender instance = null;
	
	/**
	 * Set true by ConnectionMonitor right after its connect call; sending depends on
	 * socketConnected instead.
	 */
	boolean connected;
	String errorLog;
	boolean pending = false;
	int queueSize = 100;
	boolean running;
	SocketIO socket;
	int timeoutMillis = 100000;
	/**
	 * True only after the server answers with the "connect" action; run sends nothing until then.
	 */
	boolean socketConnected;

	static int defaultQueueSize = 100;
	/**
	 * Running total of the default-charset byte length of each sent JSON text, counted from the
	 * time recorded in firstSendTime.
	 */
	static long bytesSent = 0;
	static long firstSendTime = 0;

	private Thread thread;

	private NodeJsDataSender(int queueSize) {
		MyLog.d(TAG, " constructor");
		this.queueSize = queueSize;
		frameQueue = new BoundedQueue(this.queueSize);
		thread = null;
	    running = false;
	    connected = false;
	    instance = this;
		socket = null;
		socketConnected = false;
	}

	/**
	 * get the sender, starting its thread if it is not running
	 * @return NodeJsDataSender instance
	 */
	public static synchronized NodeJsDataSender getInstance() {
	    if (instance == null) {
	    	instance = new NodeJsDataSender(defaultQueueSize);
	    }
	    
	    // A finished worker clears running and thread, so the next call here starts a fresh
	    // thread.
	    if ((instance.thread == null) || (!instance.running)) {
	      try {
	    	MyLog.d(TAG, "start Thread now");
	    	// Set here, not only in run, so a second call before the thread runs starts no other one.
	    	instance.running = true;
	        instance.thread = new Thread(instance);
	        instance.thread.start();
	      } catch (Exception e) {
	    	MyLog.e(TAG, " start Thread " + e);
	        instance.thread = null;
	      }
	    }
	    return instance;
	  }

	public static boolean isConnected() {
		boolean result = false;
		if (instance != null) {
			try {
				if (instance.socketConnected) {
					// Both the server's acknowledgement and the socket's own state must hold.
					if (instance.socket != null && instance.socket.isConnected()) {
						result = true;
					}
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	@Override
	public final void onError(SocketIOException socketError)
	{
		socketError.printStackTrace();
		MyLog.e(TAG, "SocketIOException: " + socketError.toString());
		// Any failure drops the socket and both flags, and ConnectionMonitor builds a new socket
		// on a later pass.
		if (this.socket != null) {
			this.socket.disconnect();
		}
		this.socket = null;
		this.connected = false;
		this.socketConnected = false;
	}

	@Override
	public final void onMessage(String message, IOAcknowledge ack)
	{
		MyLog.d(TAG, " received STRING MSG: " + message.toString());
	}

	@Override
	public final void on(String event, IOAcknowledge ack, Object... args) {
	}

	@Override
	public final void onMessage(JSONObject reply, IOAcknowledge ack) {
		try
	    {
	    	// A reply without status or action throws JSONException, which is only logged.
	    	String status = reply.getString("status");
	    	String action = reply.getString("action");
	    	boolean success = status.equals("success");

	      PodServerTypeSensDots podServer;
	      if (action.equals("sendData")) {
	    	String senspod = reply.getString("senspod");
	        podServer = RemoteServer.getInstance().getPodServer(senspod);
	        if (success) {
	        	StorageStats.markSentOk(TAG, senspod);
	        	// On success the pod's data sender is woken with the current time; on failure its
	        	// info interval is reset to 0.
	        	podServer.wakeDataSender(System.currentTimeMillis());
	        } else {
	        	StorageStats.markNotSentError(TAG, senspod);
	        	MyLog.e(TAG, "msg failure: " + status + " for " + action);
	        	podServer.setInfoInterval(0L);
	        }
	      } else
	        if (action.equals("sendInfo")) {
	        	String senspod = reply.getString("senspod");
	        	podServer = RemoteServer.getInstance().getPodServer(senspod);
		        if (success) {
		        	StorageStats.markSentOk(TAG, senspod);
		        	// A successful info frame records the current time as the info interval; a
		        	// rejection resets it to 0.
		        	podServer.setInfoInterval(System.currentTimeMillis());
		        } else {
		        	MyLog.e(TAG, " INFO frame rejected");
		        	podServer.setInfoInterval(0L);
		        	StorageStats.markNotSentError(TAG, senspod);
		        }
		      } else
		        if (action.equals("connect")) {
		        	// The server's acknowledgement sets socketConnected, which lets run take
		        	// frames from the queue.
		        	this.connected = false;
		        	this.socketConnected = true;
		        } else {
		            MyLog.e(TAG, "JSON.reply unmanaged action: " + action);
		        }
	      }
	    catch (JSONException jsonError) {
			jsonError.printStackTrace();
			MyLog.e(TAG, "JSON.reply " + jsonError.toString());
		}
	}

	public final synchronized boolean send(LocalMessage message)
	{
      // A message handed back by the full queue leaves it here and is counted as deleted and
      // released; send returns true even then.
      LocalMessage dropped = (LocalMessage)frameQueue.replaceOldest(message);
      if (null != dropped) {
        StorageStats.markDeleted(TAG, dropped.action);
        dropped.release();
      }
      return true;
	}

	@Override
	public final void onConnect()
	{
		MyLog.i(TAG, "SocketIO connected ");
	}

	@Override
	public final void onDisconnect() {
		this.socket = null;
		MyLog.i(TAG, "SocketIO disconnected ");
		this.connected = false;
		this.socketConnected = false;
	}

	@Override
	public final void run()
	{
	    if(SenseApi.debugMode)    	
	    	Thread.currentThread().setName(TAG);
		this.running = true;
		// Each worker start launches its own ConnectionMonitor, which stops once running turns
		// false.
		new ConnectionMonitor(this);

		try
		{
			Thread.sleep(100L);
		}
		catch (Exception ignored)
		{
		}

		while (this.running) {
			LocalMessage message = null;
			try {
				if (this.socketConnected) {
					message = (LocalMessage) frameQueue.take();
					if (message != null) {
						// Checked again because the socket may drop while take waits; the frame
						// then goes back to the front so queue order is kept.
						if (this.socketConnected) {
					      StorageStats.markPending(TAG, message.action);
							this.socket.send(message.json);
							// The byte count uses the platform default charset; firstSendTime is
							// set only on the first send.
							bytesSent = bytesSent + message.json.toString().getBytes().length;
							if (0L == firstSendTime) {
								firstSendTime = System.currentTimeMillis();
							}
					      StorageStats.markDeleted(TAG, message.action);

					      message.release();
						} else {
							frameQueue.pushFront(message);
							continue;
						}
					} else {
						continue;
					}
				} else {
					try {
						Thread.sleep(1000L);
					} catch (Exception interrupted) {
						MyLog.e(TAG, "network unavailable");
					}
					continue;
				}
			} catch (Exception sendError) {
				this.errorLog = (this.errorLog + "\n" + sendError + " ");
				
		    	StorageStats.markNotSentError(TAG, message.action);
				// A failed send ends the loop; the cleanup below runs and getInstance restarts the
				// worker later.
				this.running = false;
				this.connected = false;
				this.socketConnected = false;
				
				MyLog.e(TAG, this.errorLog);
				
				message.release();
			}
			try {
				// The 10 ms pause between frames caps the rate at about 100 frames per second.
				Thread.sleep(10L);
			} catch (Exception ignored) {
			}			
		}
		this.running = false;
		this.connected = false;
		this.socketConnected = false;
		this.socket = null;
		this.thread = null;
		MyLog.d(TAG, "exit");
	}
}
