/*
 * Links to a pod over a TCP socket opened through SocketClient. connect() first disconnects and
 * then, only when both a host and a non-zero port are set, starts a ReadThread with a
 * carriage-return terminator. openSocket opens the socket with the stored timeout and caches its
 * input and output streams. closeConnection flags the read thread as stopped, closes the streams
 * and socket, marks the connector inactive and notifies onDisconnected. Each instance registers
 * itself in a static map keyed by uid under a shared lock.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.SensorFrame;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class PodConnectorIP extends PodConnector 
{
	protected static String logTag = "PodConnectorIP";

	private final String versionPrefix = "V. IP 0.1 - ";

	private String host;
	private int port;

	private SocketClient socket;
	private int timeout;
	InputStream inputStream;
	boolean socketOpen;
	byte terminator = '\r';
	/**
	 * Filled by openSocket together with inputStream and socket, and set back to null by
	 * closeStreams.
	 */
	private DataOutputStream outputStream;

	private ReadThread readThread;

	// each PodConnectorIP is put in that table
	private static Map ipConnectors = new HashMap();
	// lock for proper multitask addition or removal  in / from ipConnectors
	private static Object lock = new Object();

	public PodConnectorIP(IpodUID uid)
	{
		super(uid);

		this.host   = null;
		this.port   = 0;

		this.socket = null;
		this.timeout= 0;

		this.inputStream  = null;
		this.outputStream = null;

		this.readThread = null;

		synchronized(PodConnectorIP.lock) 
		{ 
			// put replaces any earlier connector stored under an equal uid.
			PodConnectorIP.ipConnectors.put(this.uid,this); 
		}
	}


	//**************************************************
	// openSocket
	//**************************************************

	final boolean openSocket()
	{
		// True only when the socket opened and both streams were obtained. On an unknown host or
		// an I/O error it logs and returns false, leaving any fields already assigned in place;
		// other exceptions propagate to the caller.
		boolean result = false;

		try
		{ 
			PodLog.logVerbose(owner, logTag, " new  SocketClient ");

			this.socket = new SocketClient(this);

			PodLog.logDebug(owner, logTag, " open socket "+this.host + ":" + port);

			this.socket.open(this.host, port, timeout);

			PodLog.logVerbose(owner, logTag, " get inputStream ");

			this.inputStream = this.socket.getInputStream();

			PodLog.logVerbose(owner, logTag, " get outputStream ");

			this.outputStream = this.socket.getOutputStream();

			result = true;
		} 
		catch (UnknownHostException e)
		{
			PodLog.logError(owner, logTag, e.toString());
		} 
		catch (IOException e)
		{ 
			PodLog.logError(owner, logTag, e.toString());
		}

		return result;
	} 

	final synchronized void closeConnection()
	{
		PodLog.logDebug(owner, logTag, "close()");

		if(this.readThread != null)
		{
			// The read thread is signalled through its stopped flag rather than interrupted, and
			// the streams are closed right after.
			this.readThread.stopped = true;
		}

		closeStreams();		

		this.active = false;

		this.onDisconnected();

		this.readThread = null;
	}

	final void closeStreams()
	{
		// Each close has its own try, so a failure on one stream does not skip the others, and the
		// fields are nulled so a repeated call does nothing.
		if (this.inputStream != null)
		{
			try
			{
				this.inputStream.close();
			}
			catch (Exception e)
			{
			}
			this.inputStream = null;
		}

		if (this.outputStream != null)
		{
			try
			{
				this.outputStream.close();
			}
			catch (Exception e)
			{
			}
			this.outputStream = null;
		}

		if (this.socket != null)
		{
			try
			{
				this.socket.close();
			}
			catch (Exception e)
			{
			}
			this.socket = null;
		}
	}


	@Override
	protected final SensorFrame parseFrame(Object unparsedFrame, String sensorEpoch, String uniformEpoch)
	{
		return null;
	}



	@Override
	public final void handleMessage(PodConnector aSource, Map aMessage)
	{
	}

	@Override 
	public final boolean handleData(String data)
	{
		return false;
	}


	//**************************************************
	// public services
	//**************************************************
	@Override
	public final synchronized boolean connect()
	{
		// This local shadows any inherited connected field. true only means the read thread was
		// started, before any socket is open.
		boolean connected = false;

		// close if currently connected
		disconnect();

		if (this.host !=null && 
				this.port !=0     ) 
		{
			// start thread run()
			readThread = new ReadThread(this, terminator);

			readThread.start();

			PodLog.logInfo(owner, logTag, "starts PodConnector Thread");
			connected = true;
		}
		else
		{
			PodLog.logError(owner, logTag, "connectIP no address set");
		}
		return connected;
	}

	// disconnect the IP link
	//
	// note:
	// see closeConnection   
	@Override
	public final synchronized void disconnect()
	{
		PodLog.logInfo(owner, logTag, "disconnect() ");

		// Both branches clear active and call onDisconnected, and connect calls this first, so
		// listeners get onDisconnected even on a first connect.
		if (readThread != null)
		{
			this.closeConnection();
		}
		else
		{  
			this.active = false;

			this.onDisconnected();
		}
	}

	@Override
	public final void onReset()
	{
	}
}
