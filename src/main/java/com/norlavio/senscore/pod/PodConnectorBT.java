/*
 * Manages a Bluetooth link to a sensor pod through a BtConnectionThread, whose output stream
 * carries every write, plus an optional WriteThread and a ControlThread started by connect.
 * connect() stops any running poll thread and calls openConnection(false), which silently tears
 * the link down and restarts the read thread. It then starts a new ControlThread only when
 * SenseApi.controlCnxPeriod is non-zero. The target address is either the device MAC set by
 * setDevice or, when none is set, one derived lazily from the pod uid by getModelName. Every
 * instance registers itself in a static map keyed by uid under a shared lock, and keeps send and
 * receive sequence counters wrapped modulo 127.
 */
package com.norlavio.senscore.pod;

import android.bluetooth.BluetoothDevice;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class PodConnectorBT extends PodConnector
{
    /**
     * Per instance because resetState appends the object's hashCode, so log lines from separate
     * connectors can be told apart.
     */
    protected String logTag = "PodConnectorBT";

    static long threadCounter = 0;

    protected static String cityPodName = "City";
    protected static String cityPodVersion = "1.1";

    protected static String intelPodName = "Intel";
    protected static String intelPodVersion = "1.1";

    protected static String dylosPodName = "Dylos";
    protected static String dylosPodVersion = "1.1";

    protected static String atmoPodName = "Atmo";
    protected static String atmoPodVersion = "1.1";

	protected static String pod2Name = "pod2";
	protected static String pod2Version = "1.1";

	protected static String androidLinkName = "SensLink_Android";

	/**
	 * Set by resetState from SenseApi.controlCnxPeriod, the same period that decides in connect
	 * whether a poll thread is started.
	 */
	protected long timeout;

	// ****************
	// * properties 
	// ****************
	protected BluetoothDevice device;          // BT device

	// ****************
	// * internal thread 
	// ****************
	BtConnectionThread readThread;             // Thread waiting for data 

	WriteThread writeThread;  // Thread writing (acquisition control)

	/**
	 * Created only by connect. connect, disconnect() and markClosed each interrupt the current one
	 * before dropping the reference.
	 */
	ControlThread pollThread; // Thread polling the sensor link

	// sample ecopm frames
	static String[] ecopmSamples =
			{
					"$PSEN,ecopmv2,PM_2_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_1_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_2_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_1_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_2_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_1_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_2_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_1_1s,29.8\r" ,
					"$PSEN,ecopmv2,PM_2_1s,06.2\r" ,
					"$PSEN,ecopmv2,PM_1_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_2_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_1_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_2_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_1_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_2_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_1_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_2_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_1_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_2_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_1_1s,18.3\r" ,
					"$PSEN,ecopmv2,PM_2_1s,00.0\r" ,
					"$PSEN,ecopmv2,PM_1_1s,08.1\r" ,
					"$PSEN,ecopmv2,PM_2_1s,00.2\r" ,
					"$PSEN,ecopmv2,PM_1_30s,08.1\r" ,
					"$PSEN,ecopmv2,PM_2_30s,00.2\r"};

	static byte[]           
			startCommand1   =  new byte[]{   0x20,0x20, 0x30,0x37, 0x30,0x38, 0x31,0x33, 0x30,0x39, 0x35,0x39,  0x31, 0x32,   0x03,   0x68,  (byte)0xff,    
					0x00, 0x0a,0x00, 0x19,0x00, 0x00,0x00,
					0x14, 0x01, (byte)0xf4, 0x03, (byte)0xec, 0x00,
					0x0a,0x00, 0x14 };

	static byte[]            
			startCommand2 =  new byte[]{    0x20,0x20, 0x30,0x37, 0x30,0x38, 0x31,0x33, 0x30,0x39, 0x35,0x39,  0x31, 0x32,   0x03,   0x6d,  (byte)0xff,    
					0x00, 0x16,0x00, 0x23,0x00, 0x05,0x00,
					0x64, 0x03, (byte)0xe8, 0x03, (byte)0xe7, 0x00,
					0x10,0x00, 0x1e };
	static byte[]           
			startCommand3   =  new byte[]{  0x20,0x20,  0x30,0x37,  0x30,0x38,  0x31,0x33,  0x30,0x39,  0x35,0x39,  0x31, 0x32,  0x01,  0x72,  (byte)0xff,    
					0x00, 0x1e,0x00, 0x41,0x00, 0x07,0x07,
					(byte)0xd0, 0x05, (byte)0xdc, 0x05, (byte)0xdb, 0x00,
					0x1a,0x00, 0x28 };

	static byte[]            
			startCommand4  =  new byte[]{  0x20,0x20,  0x30,0x37,  0x30,0x38,  0x31,0x33,  0x30,0x39,  0x35,0x39,  0x31, 0x32,  0x01,  0x77,  (byte)0xff,    
					0x00, 0x64,0x00, 0x4b,0x00, 0x0a,0x27,
					0x10, 0x07, (byte)0xd0, 0x07, (byte)0xcf, 0x00,
					0x1c,0x00, 0x46 };

	static byte[]            
			startCommand5   =  new byte[]{           
					0x20,0x20,  0x30,0x37,  0x30,0x38,  0x31,0x33,  0x30,0x39,  0x35,0x39,  0x31, 0x32,                  0x01,  0x7c,  (byte)0xff,    
					0x03, (byte)0xe8,0x00, (byte)0xa4,0x00, 0x20,0x00,
					0x14, 0x5f, (byte)0x90, 0x5f, (byte)0x8f, 0x00,
					0x1f,0x00, 0x50 };

	static byte[]            
			startCommand6 =  new byte[]{ 
					0x20,0x20,  0x30,0x37,  0x30,0x38,  0x31,0x33,  0x30,0x39,  0x35,0x39,  0x31, 0x32,                  0x01,  (byte)0x86,  (byte)0xff,
					0x01, (byte)0xf4,0x03, (byte)0xa4,0x01, (byte)0xb4,0x00,
					0x00, 0x5f, (byte)0x90, 0x5f, (byte)0x80, 0x00,
					0x21,0x00, 0x55 };

	static byte[]            
			readCommand2   =  new byte[]{           
					(byte)0xa7,  0x20,0x20,   0x30,0x31,  0x30,0x38,  0x31,0x33,  0x31,0x35,  0x30,0x38,  0x32,0x32,  0x00,  0x10,(byte)0xff,  0x01,  0x31,     

					(byte)0xff,  0x03,           
					(byte)0x89,  0x03,         
					0x63,  0x00,  (byte)0xc2,  0x01,  (byte)0x93,  (byte)0xea,  0x01,  0x1b,  0x46,  0x05,     
					(byte)0xaa,  (byte)0xa8 };	  

	static byte[]            
			readCommand3   =  new byte[]{           
					(byte)0xa7,  0x20,0x20,   0x30,0x31,  0x30,0x38,  0x31,0x33,  0x31,0x35,  0x30,0x38,  0x32,0x32,  0x00,  0x10,(byte)0xff,  0x01,  0x31,     

					(byte)0xac,  0x03,           
					(byte)0xac,  0x03, 
					0x63,  0x0d,  (byte)0xc2,  0x0a,  (byte)0xe8,  0x11,  0x12,  0x1b,  0x3a,  0x05,           
					(byte)0xaa,  (byte)0xa8 };	  

	static byte[]           
			readCommand4   =  new byte[]{           
					(byte)0xa7,  0x20,0x20,   0x30,0x31,  0x30,0x38,  0x31,0x33,  0x31,0x35,  0x30,0x38,  0x32,0x32,  0x00,  0x10,(byte)0xff,  0x01,  0x31,      

					(byte)0xac,  0x03,           
					(byte)0xac,  0x03, 
					0x63,  0x00,  (byte)0xc2,  0x01,  (byte)0xe8,  0x11,  0x12,  0x1b,  0x3a,  0x05,           
					(byte)0xaa,  (byte)0xa8 };	  

	static byte[]            
			readCommand5   =  new byte[]{           
					(byte)0xa7,  0x20,0x20,   0x30,0x31,  0x30,0x38,  0x31,0x33,  0x31,0x35,  0x30,0x38,  0x32,0x32,  0x00,  0x10,(byte)0xff,  0x01,  0x31,      

					(byte)0xac,  0x03,           
					(byte)0xab,  0x03, 
					0x63,  0x00,  (byte)0xc2,  0x01,  (byte)0xe8,  0x11,  0x12,  0x1b,  0x1a,  0x05,           
					(byte)0xaa,  (byte)0xa8 };	  

	static byte[]            
			readCommand6   =  new byte[]{           
					(byte)0xa7,  0x20,0x20,   0x30,0x31,  0x30,0x38,  0x31,0x33,  0x31,0x35,  0x30,0x38,  0x32,0x32,  0x00,  0x10,(byte)0xff,  0x01,  0x31,      

					(byte)0xff,  0x03,           
					(byte)0x89,  0x03, 
					0x63,  0x00,  (byte)0xc2,  0x01,  (byte)0x93,  (byte)0xea,  0x01,  0x1b,  0x46,  0x05,           
					(byte)0xaa,  (byte)0xa8 };	  

	/**
	 * These static tables are filled by the instance initializer below, so their slots stay null
	 * until the first PodConnectorBT is constructed. Each later construction writes the same
	 * arrays into them again.
	 */
	protected static byte[][] startCommandTable = new byte[5][];
	protected static byte[][] readCommandTable = new byte[5][];

	// tables are filled on each construction
	{

		try
		{
			startCommandTable[0] = startCommand1;
			startCommandTable[1] = startCommand2;
			startCommandTable[2] = startCommand3;
			startCommandTable[3] = startCommand4;
			startCommandTable[4] = startCommand5;
		}
		catch (Exception e)
		{
		}

		try
		{
			// Slot i of readCommandTable holds readCommand(i+2), for example slot 0 holds
			// readCommand2, whereas slot 0 of startCommandTable holds startCommand1.
			readCommandTable[0] = readCommand2;
			readCommandTable[1] = readCommand3;
			readCommandTable[2] = readCommand4;
			readCommandTable[3] = readCommand5;
			readCommandTable[4] = readCommand6;
		}
		catch (Exception e)
		{
		}
	}

	// version
	private final String versionPrefix = "V. BT 0.2 - ";

	// each PodConnectorBT is put in that table
	private static Map btConnectors = new HashMap();
	// lock for proper multitask addition or removal  in / from btConnectors
	private static Object lock = new Object();

	// access to PodConnectorBT object list
	public static PodConnectorBT getBtConnector(IpodUID uid) 
	{
		// Read under the lock, like the put in resetState and getAllConnectors.
		synchronized(lock) 
		{ 
			// HashMap.get yields null when no connector was registered for this uid, and the
			// lookup depends on IpodUID's equals and hashCode.
			return (PodConnectorBT)btConnectors.get(uid);
		}
	}

	public static PodConnector[] getAllConnectors()
	{
		synchronized(lock) 
		{ 
			// Returns null rather than an empty array when no connector exists, so callers must
			// check for it. Otherwise the array is a snapshot copied under the lock and can be
			// walked without holding it.
			return
					btConnectors.isEmpty() ? null 
							: (PodConnector[])(btConnectors.values()).toArray( new PodConnector[0] ); 
		}
	}

	/**
	 * A single carriage-return byte, the same terminator that ends each of the sample frames
	 * above.
	 */
	byte lineTerminator[] = "\r".getBytes();

	/**
	 * sendCounter and recvCounter are wrapped into 0..modulus-1 by nextSendSequence and
	 * resetSequence.
	 */
	long   sendCounter;
	long   sendModulus;

	long   recvCounter;
	long   recvModulus;

	/**
	 * Selects how writeToDevice pushes a buffer: one write call per byte when true, a single bulk
	 * write when false.
	 */
	boolean byteWise;

	boolean reconnecting2;
	boolean stopRequested;
	int simulatorFrameIndex;
	boolean connecting;
	/**
	 * Volatile so a count updated by another thread is seen here without taking the object lock.
	 */
	volatile long bytesRead;

	public PodConnectorBT(IpodUID uid)
	{
		super(uid);

		// Byte-wise writing is on by default, so writeToDevice sends one write call per byte before
		// flushing.
		byteWise    = true;

		// resetState also registers this instance in btConnectors, so every constructed connector
		// ends up in the shared map.
		this.resetState();

		// These flags are set after resetState, which does not touch them.
		reconnecting2= false;
		stopRequested = false;
		simulatorFrameIndex = 0;
		connecting = false;
	}

	/**
	 * Returns null instead of throwing when the Utils conversion fails for any reason, and
	 * getModelName reports that as a missing Bluetooth address.
	 */
	private static String convertMacAddress(String mac_no_sep)
	{
		String result = null;
		try
		{
			// convert mac8 to mac8 with separators, then to mac6 (without the 2 digit manufacturer part)
			result = Utils.mac8_to_mac6(Utils.mac8_to_mac8_with_sep(mac_no_sep));
		}
		catch (Exception e)
		{
		}
		return result;
	}

	@Override
	protected SensorFrame parseFrame(Object unparsedFrame, String sensorEpoch, String uniformEpoch)
	{
		// No frame parsing happens in this class; the result is null.
		return null;
	}

	/**
	 * Brings the connector back to a disconnected, unbound state: no device, model, read or write
	 * thread references, counters at zero with modulus 127, and this instance re-registered in
	 * btConnectors. The poll thread reference is left as it is.
	 */
	protected void resetState()
	{
		model = null;

		device     = null;

		readThread  = null;

		writeThread = null;

		// add to btConnectors map
		synchronized(PodConnectorBT.lock) 
		{ 
			// put replaces any earlier connector stored under an equal uid, so the map keeps the
			// instance reset most recently for that uid.
			PodConnectorBT.btConnectors.put(this.uid, this);
		}


		connected = false;

		sendCounter = 0;     // sequence number

		sendModulus = 127;

		recvCounter   = 0;

		recvModulus   = 127;

		timeout = SenseApi.controlCnxPeriod;

		logTag  = logTag + this.hashCode();
	}

	/**
	 * Binds the Bluetooth device and clears active, so the next openConnection tears down and
	 * restarts the read thread instead of skipping it as already running.
	 */
	public final void setDevice(BluetoothDevice device)
	{
		this.device = device;
		active = false;

		// In simulator mode the device is not read at all, so it may be null, and the model is
		// later derived from the uid by getModelName.
		if (!SenseApi.simulatorMode) 
		{
			// The device MAC becomes the model, so getModelName returns it as it is without
			// converting the uid.
			this.model  = device.getAddress();

			setPodName(device.getName());
		}
	}

    @Override
    public void handleMessage(PodConnector aSource, Map aMessage) {
        super.handleMessage(aSource,aMessage);
    }



		//***************************************************
		// Private functions
		//***************************************************

	public final synchronized void writeToDevice(byte[] bytes)
	{
		// Writes are silently dropped when the read thread or its output stream is missing.
		// synchronized keeps bytes from two callers from interleaving, and any exception is logged
		// and followed by a loud disconnect, which stops the threads and calls onDisconnected.
		try
		{
			// bluetooth started ?
			if(this.readThread != null &&
					this.readThread.output != null)
			{
				MyLog.i(logTag, "write " + Utils.display_hexa(bytes));

				// Write each byte a the time
				if (this.byteWise)
				{

					for (int i = 0; i < bytes.length; i++)
					{
						this.readThread.output.write(bytes[i]);
					}
				}
				else
				{
					// write whole buffer
					this.readThread.output.write(bytes);
				}

				// Flushed after both paths so the bytes leave any stream buffer before the method
				// returns.
				this.readThread.output.flush();
			}
		}
		catch (Exception e)
		{
			MyLog.e(logTag, ".write_command: " + e.toString());
			disconnect(false);
		}
	}



		@Override
		public boolean handleData(String frame)
		{
			// Incoming text is not handled by this class; the result is false.
			return false;
		}


		//***************************************************
		// BT read Thread start and connect
		//***************************************************

		//
		// in case of error a new BT-read Thread is started
		//
		protected final synchronized boolean openConnection(boolean silent)
		{
			// if connection is allowed
			boolean connected = true;

			// set proper BT address
			this.model = this.getModelName();

			// still in error
			if(this.model  == null)
			{
				// With no address, no thread is started and the method returns false.
				PodLog.logError(this, logTag, "connectBT no _BTaddress set");

				connected = false;	
			}
			else
			{
				MyLog.e(logTag, "CONNECT " + (silent ? "SIILENTly" : "LOUDly") + " " + this.model);

				// A loud call on an active connector does nothing, while a silent call, or any
				// call on an inactive one, restarts the link. For example, connect() on an already
				// active connector returns true without reconnecting.
				if(this.active &&
						!silent)
				{		
					MyLog.d(logTag, "BT-read Thread already running (nothing done)");
				}		
				else
				{
					// Stopping first lets the read thread be reused from a stopped state. Silent
					// mode skips onDisconnected and keeps the thread object for the connect call
					// below.
					this.disconnect(true); // silent disconnect

					// restart pending ?
					if(this.readThread == null)
					{
						// allocate BT-read Thread (once forever)
						this.readThread = new BtConnectionThread(this);
					}

					// re-start BT-read Thread
					this.readThread.connect(silent);

					MyLog.d(logTag, "started BT-read Thread");
				}
			}

			return connected;		
		}

		// STOP BT_Read Thread
		// note:
		//      the Thread is NOT destroyed in case of silent
		protected final void disconnect(boolean silent) 
		{ 
			MyLog.e(logTag, "DISconnect " + (silent ? "SIILENTly" : "LOUDly"));

			// The readThread reference is kept in both modes, so openConnection can restart the
			// same thread object; only markClosed drops it.
			if(this.readThread != null)
			{
				this.readThread.disconnect(silent);
			}

			if(this.writeThread != null)
			{
				this.writeThread.halt();
			}

			// needed for reconnect
			this.active = false; 

			// Only a loud disconnect notifies listeners through onDisconnected.
			if(!silent)
			{
				this.onDisconnected();
			}
		}



	//**************************************************
	// public services
	//**************************************************

	@Override
	public final synchronized boolean connect()
	{
		// The previous control thread is stopped before reconnecting so two poll threads do not
		// run for one connector. connected is cleared first so the state reads false during the
		// restart.
		if ( pollThread!=null ) {
			connected = false;             // force updating connection state to false
			pollThread.interrupt();
			pollThread = null;
		}

		// This call forces a full reconnect each time it is invoked.
		connected = (openConnection(false) !=false);     // close and start from scratch

		// reconnecting is raised only on success, and a poll thread starts only when a control
		// period is configured; with a period of 0 no ControlThread is created.
		if ( connected ) {

			reconnecting = true;

			if (SenseApi.controlCnxPeriod!=0) {

				pollThread = new ControlThread( this );
				pollThread.start();
			}
		}

		return connected;

	}

	// stop control thread and BT-read Thread
	@Override
	public synchronized void disconnect() 
	{

		// Clearing connected before stopping the threads keeps the state false while they wind
		// down, and the loud disconnect at the end calls onDisconnected.
		connected = false;

		// stop control thread
		if ( pollThread!=null ) 
		{
			pollThread.interrupt();
			pollThread = null;
		}

		// stop BT-read Thread
		this.disconnect(false);
	}

	public synchronized void writeCommand(String str) 
	{
		// No terminator is appended, so callers must include the carriage return themselves, and
		// the text is encoded with the platform default charset. Write failures are already caught
		// inside writeToDevice, so this catch only sees errors such as a null str.
		try		
		{ 
			writeToDevice(str.getBytes());
		}
		catch (Exception e)
		{
			PodLog.logError(this, logTag, ".write_command: " + e.toString());
			this.disconnect(false);  
		}
	} 


	// marks the connector closed and stops the read and control threads
	@Override
	protected void markClosed()
	{
		// closed is set before the threads are stopped. The read thread is disconnected silently,
		// interrupted and dropped, so a later openConnection would allocate a new one.
		this.closed = true;

		if (this.readThread!=null) 
		{
			this.readThread.disconnect(true);
			this.readThread.interrupt();
			this.readThread = null;
		}

		if ( pollThread!=null ) 
		{
			pollThread.interrupt();
			pollThread = null;
		}

		super.markClosed();
	}  

	// convert the address part of the pod id into a mac6 address
	@Override
	public final String getModelName() 
	{  
		// Lazily derives and caches the model from the uid address part. While the conversion
		// keeps failing, each call retries, logs an error and returns null, which openConnection
		// treats as no address.
		if (model==null) 
		{
			this.model   = convertMacAddress(this.uid.get_address_part());

			if (model==null) 
			{
				PodLog.logError(this, logTag, "connectBT no _BTaddress set");
			}
		}

		return this.model;
	}

	public final long nextSendSequence()
	{
		// With modulus 127 the values cycle 1, 2, ... 126, 0, e.g. 126 becomes 0.
		this.sendCounter = (this.sendCounter + 1) % this.sendModulus;

		return this.sendCounter;
	}


	/**
	 * Restores both moduli to 127 and folds the counters back into range: a counter of 200 becomes
	 * 73, while values already below 127 are unchanged.
	 */
	public final void resetSequence()
	{
		this.sendModulus = 127;
		this.sendCounter %= this.sendModulus;

		this.recvModulus = 127;
		this.recvCounter  %= this.recvModulus;
	}


}
