/*
 * Holds one pod's connection state and its latest sensor values, and announces changes to the rest
 * of the app. A static map keeps one connector per uid, and each constructor adds itself to it.
 * Incoming data enters handleMessage, which reuses a frame parsed earlier or asks the subclass's
 * parseFrame. A valid frame is then stored by processFrame under dataLock and announced by
 * broadcastFrame. Outgoing commands wait in a bounded queue guarded by writeLock. The connection
 * callbacks update flags under stateLock, send a local broadcast and, if a handler is set, send it
 * a message with msgWhat.
 */
package com.norlavio.senscore.pod;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.norlavio.senscore.Constant;
import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.frame.Isensor2;
import com.norlavio.senscore.frame.SensorChannel;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.BoundedQueue;
import com.norlavio.senscore.util.LocalMessage;
import com.norlavio.senscore.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * Represents the connectivity with one pod and maintains the pod-related sensor data.
 */
public abstract class PodConnector implements PodConnection {
	private String TAG = "PodConnector";
	private final String BANNER = "(C) Vendor - vendor.example - V.base 0.0.2 2013-11-15 - ";
	/** all created PodConnectors, keyed by their uid */
	private static Map  connectors= new HashMap(); //PodUID=>PodConnector
	/** lock for the connectors map */
	private static Object CACHE_LOCK = new Object();
	/**
	 * When true, broadcastFrame passes the parsed frame through a LocalMessage pool index; when
	 * false it puts the frame's raw bytes in the intent.
	 */
	public static boolean			useMsgIndex = true;

	/**
	 * returns a currently known PodConnector by UID.
	 * @param uid
	 * @return the current PodConnector for the uid or null
	 */
	public static PodConnector getConnector(IpodUID uid){ 
		// CACHE_LOCK guards the static map here, in the constructor and in getConnectedUids, so a
		// connector registering itself never overlaps a read.
		synchronized (CACHE_LOCK) {
			return (PodConnector)connectors.get(uid); 
		}
	}

	protected PodConnector owner;
	protected boolean closed=false;

	protected IpodUID uid;
	
	/** this is just a local copy of the uid's part, set once at construct for optimizing */
	protected String sourcePart;
	
	/**
	 * The what code of every message that the connection callbacks send to handler; the
	 * constructor sets it to 1.
	 */
	protected int msgWhat; // pour le handler
	protected Handler handler= null;
	
	protected SenseApi senseApi;	

	protected long lastActivity;
	protected long lastSample;
	protected boolean active;

	Object writeLock;
	protected int writeState;
	protected Handler writeHandler;
	protected boolean reconnecting;	
	/**
	 * Holds both byte arrays and strings and is made with room for 100 entries; writeBytes and
	 * writeString drop and log a message when it is full.
	 */
	protected BoundedQueue writeQueue;

	protected Object stateLock;
	protected boolean isConnected, isConnecting; // guarded by stateLock
	protected boolean running;
	
	
	protected Context context;
	
	protected Object queueLock;

	protected String model;
	protected int mode;
	
	/**
	 * Keyed by the frame's value keys, with SensorChannel values; processFrame and the getters
	 * below use it under dataLock.
	 */
	public Map sensors;		// this is the centralized sensor list for this PodConnector
	Object dataLock= new Object();
	/**
	 * Counts, for each key that was stored last in a frame, how many times the next frame set a
	 * new maximum gap; the counts are MutableLong values.
	 */
	Map deltaByKey= new HashMap();
	/**
	 * maxDelta starts at 0 and only grows; lastTimestamp is the timestamp of the previous frame
	 * counted while scanning was allowed.
	 */
	long maxDelta, lastTimestamp;
	String lastEpoch, maxFreqKey, lastDeltaKey;
	/**
	 * Numeric value per key, filled by storeFrameValues for every value that parses as a float and
	 * also by storeFloats.
	 */
	Map floatValues;
	
	protected boolean connected;	
	protected int retryDelay;
	
	protected String lastError= null; 
	protected byte maxRetries= 10;

	protected PodConnector(IpodUID  uid){
		MyLog.d(TAG, " constructor "+hashCode()+" "+uid);
		this.owner= this;
		this.uid = uid;
		this.stateLock = new Object(); 
		this.queueLock = new Object();
		this.writeLock = new Object();
		this.senseApi=SenseApi.instance();
		this.active = false;
		this.lastActivity = 0;
		this.lastSample = 0;
		this.context= senseApi.getContext();
		// Adds this connector as a PodLog listener before the rest of its state is set.
		PodLog.addListener(this);
		
		this.model= null;
		this.mode= 0;
		
		synchronized(stateLock) {
			this.isConnected=false;
			this.isConnecting=false;
			this.running = false;
			this.handler= null;
			msgWhat = 1;
		}
		synchronized(queueLock) {
			this.writeHandler = null;
			this.writeState= 2;
		}
		this.writeQueue= new BoundedQueue(100); 
		this.sourcePart = uid.get_source_part(); 
		this.sensors = new HashMap();
		// Registration comes last in the constructor. A second connector with an equal uid
		// replaces the earlier one in the map.
		synchronized (CACHE_LOCK) {
			connectors.put(this.uid, this);
		}
		
		
		floatValues = new HashMap(); 
	}

	/**
	 * Stores the values of a parsed frame into the sensor map (creating missing sensors)
	 * and the numeric ones into the float map.
	 * @return the id of the last sensor stored, or null
	 */
	static public String storeFrameValues(IpodUID uid, SensorFrame parsedData, Map sensors, Map floats, String lastEpoch) {
		String storedSensorId= null;
		
		for(Iterator i= parsedData.getValues().entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry= (Map.Entry)i.next();
			String key= (String)entry.getKey();
			// The measure epoch is not kept as a sensor; each stored sensor gets lastEpoch
			// instead.
			if("epoch_measure".equals(key)) {
				continue;
			}
			if(SenseApi.debugMode && "pm_1_1s".equals(key)) {
				MyLog.e("PodConnector.set_values_in_sensors", "");
			}
			SensorChannel s= (SensorChannel)sensors.get(key);
			// A key seen for the first time gets a new channel. Its unit and default decimals come
			// from the pod type's data format, but only when the uid has a server type and the
			// format describes the key.
			if(s == null) {
				s = new SensorChannel(key);
				sensors.put(key, s);
				if (uid !=null && uid.get_pod_server_type() != null) {
					DeviceDataFormat pc= PodInfo.getPodConfig(uid.get_pod_server_type());
					if(pc != null) {
						FieldDescriptor fd= pc.getEntry(key);
						if (fd!=null){
							s.set_unit(fd.unit);
							s.setDefaultDecimal();
						}
					}
					
				}
				
			}
			String value= (String)entry.getValue();
			// Only a value that parses as a float is put in floats and rounded to the channel's
			// decimals. Any other value is stored as the raw string.
			try {
				floats.put(key, Float.parseFloat(value));
				value= Utils.decimal_number(value, s.get_decimal());
			} catch(Exception e) {
				// it's OK; it wasn't a number
			}
			MyLog.d("set_values_in_sensors", key+" "+value);
				
			s.setValue(value);
			s.setEpoch(lastEpoch);
			// The frame timestamp is parsed for each entry. A non-numeric timestamp throws
			// NumberFormatException out of this method.
			s.setTimestamp(Long.parseLong(parsedData.getTimestamp()));
			storedSensorId = key;
		}
		// Returns the key written last in the iteration order of getValues, or null if the frame
		// held no values other than epoch_measure.
		return storedSensorId;
	}
   /**
    * reads from the passed-in map of Isensor2 and extracts the sensor values that match a timestamp
    * @param map a non-null instance of {@code Map} containing {@link Isensor2}s as values
    * @return a new Map with the normalised string values from the brutes of the Isensor2s
    */
	public static Map sensorValuesSince(Map map, final long timestamp) {
		final Map newMap= new HashMap();

       for(Iterator it = map.values().iterator(); it.hasNext();) {
           Isensor2 sensor= (Isensor2)it.next();
           // The bound is inclusive: a sensor with timestamp 1000 is kept when asked for values
           // since 1000.
           if(sensor.get_timestamp() >= timestamp) {
              newMap.put(sensor.sensor_id(), sensor.get_brute_normalised_string_value());
           }
       }
		return newMap;
	}
	
	private boolean broadcastFrame(SensorFrame parsedFrame) {
		try {
			// The first broadcast only announces which pod changed and the frame type. The second
			// also carries the frame itself.
			Intent intent = new Intent("com.norlavio.senscore.ACTION_SENSOR_DATA_CHANGED");
			intent.putExtra("POD_UID", uid.toInt());
			intent.putExtra("KEY_FRAME_TYPE", parsedFrame.getFrameType());
			MyLocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			
			Intent broadcastingIntent= new Intent("com.norlavio.senscore.ACTION_SENSOR_DATA_UPDATE");
			broadcastingIntent.putExtra("KEY_FRAME_TYPE", parsedFrame.getFrameType());
			broadcastingIntent.putExtra("POD_UID", uid.toInt());
			
			LocalMessage msg= null;
			if(useMsgIndex) {
				msg = LocalMessage.obtain(); 
				msg.payload= parsedFrame;
		
				broadcastingIntent.putExtra("POD_MSG_INDEX", LocalMessage.addToPool(msg));
			} else {
				broadcastingIntent.putExtra("KEY_POD_FRAME", parsedFrame.getRawBytes());
			}
			MyLocalBroadcastManager.getInstance(context).sendBroadcast(broadcastingIntent);
			
			if(useMsgIndex) {
				LocalMessage.recycle(msg);
			}
		} catch (Exception e) {
			MyLog.e(TAG, ".dsptch msg(): "+e);
		}
		return true;
	}
	
	public static IpodUID[] getConnectedUids() {
		synchronized (CACHE_LOCK) {
			return (IpodUID[])connectors.keySet().toArray(new IpodUID[connectors.size()]);
		}
	}	
	
	protected abstract SensorFrame parseFrame(Object unparsedFrame, String sensorEpoch, String uniformEpoch);
	
	/** Gets a map with the "brute normalised String data" of all the sensor's values */
	public final Map getSensorValuesSince(final long timestamp) {
		synchronized(dataLock) {
			return sensorValuesSince(sensors, timestamp);
		}
	}
	
	/**
	 * Stores the frame values and, when enabled, tracks which sensor key most often
	 * precedes a new maximum delay between frames.
	 */
	protected synchronized void processFrame(SensorFrame f) {
		synchronized(dataLock) {
			// this will be set to the same value for all sensors in this frame
			
			lastEpoch = f.getEpoch(); 
			long cur = Long.parseLong(f.getTimestamp());
			// The returned key is the last one stored from this frame and becomes lastDeltaKey for
			// the next frame's gap check.
			String storedKey= PodConnector.storeFrameValues(uid, f, sensors, floatValues, lastEpoch);
			// When scanning is not allowed, lastTimestamp and lastDeltaKey stay as they were. The
			// next counted gap then spans back to the last frame seen while scanning was allowed.
			if (SenseApi.isScanAllowed()){
				// The first frame only records its timestamp and key. From the second frame on,
				// the gap to the previous one is checked.
				if(lastDeltaKey != null) {
					final long delta= cur - lastTimestamp;
					// Only a gap above both the previous maximum and 500 counts. Example: frames
					// at 10000 (last key "temp") and 10800 give 800, so maxDelta becomes 800 and
					// temp's count becomes 1. A later gap of 700 is ignored.
					if(delta > maxDelta) {
						if(delta > 500) {
							maxDelta= delta;

							MyLog.d("BT_Device.set_last", "new max delta for: "+lastDeltaKey+"\t(delta: "+delta+")");
							MutableLong counter= (MutableLong)deltaByKey.get(lastDeltaKey);
							if(counter == null) { 
								counter= new MutableLong();
								deltaByKey.put(lastDeltaKey, counter);
							}
							counter.increment(); // increment the counter
							// With a single counted key that key wins. Otherwise the scan keeps
							// the highest count, and on a tie it keeps the first key met because
							// the comparison is strict.
							if(1 == deltaByKey.size()) {
								maxFreqKey= lastDeltaKey;
							} else {
								long max= 0;
								for(Iterator it= deltaByKey.entrySet().iterator(); it.hasNext(); ) {
									Map.Entry entry= (Map.Entry)it.next(); // key:str value:MutableLong 
									MyLog.d("BT_Device.set_last", (String)entry.getKey()+" "+((MutableLong)entry.getValue()).longValue());
									if(((MutableLong)entry.getValue()).longValue() > max) {
										max= ((MutableLong)entry.getValue()).longValue();
										maxFreqKey= (String)entry.getKey();
									}
								}
							}
							MyLog.d("BT_Device.set_last", "max freq for max delta = "+maxFreqKey);
						}
					}
				}
				lastTimestamp = cur;
				lastDeltaKey = storedKey;
			}
		}
	}

	@Override
	public void handleMessage(PodConnector podConnector, Map map) {
		Object sensorBytes= map.get("KEY_DATA_TYPE_SENSOR_UPDATE");
		if(sensorBytes != null) {
			final String sensorEpoch= (String)map.get("KEY_DATA_TYPE_SENSOR_EPOCH");
			final String recvEpoch= (String)map.get("KEY_DATA_TYPE_RECV_EPOCH");
			
			// The parsed frame is cached back into the shared map so later handlers of the same
			// map skip parsing.
			SensorFrame parsedFrame= (SensorFrame)map.get("KEY_DATA_TYPE_PARSED_SENSOR_UPDATE");
			if(parsedFrame == null) {
				parsedFrame= parseFrame(sensorBytes, sensorEpoch, recvEpoch);
				if(parsedFrame != null) {
					map.put("KEY_DATA_TYPE_PARSED_SENSOR_UPDATE", parsedFrame);
				}
			}
			
			// A frame that is null or not valid is only logged; neither the sensors nor any
			// listener are updated.
			if(parsedFrame != null && parsedFrame.isValid()) {
				processFrame(parsedFrame);
				broadcastFrame(parsedFrame);
			} else {
				MyLog.e(TAG, " bad or unsupported frame unparsed");
			}
		}
	}
	
	public void onEvent(String event, String level) {
	}
	
	/** discards strings that don't represent floats, keep only the floats in float cache  */
	public final void storeFloats(Map map) {
		String value;
		for(Iterator it= map.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry= (Map.Entry)it.next();
			value= ((String)entry.getValue()).trim();
			// Values that are empty or start with a letter, underscore or dollar sign are skipped
			// before parsing. Example: "Infinity" and "NaN" are skipped, while "-3.5" is stored as
			// -3.5.
			if(value.length() == 0 || Character.isJavaIdentifierStart(value.charAt(0))) {
				continue;
			}
			try {
				final float f= Float.parseFloat(value);
				floatValues.put((String)entry.getKey(), f); 
			} catch(Exception e) {	}
		}
	}

	
	/** sets the running flag and returns whether it changed */
	public final synchronized boolean setFlag(boolean newFlag) {
		boolean reset = running;
		running = newFlag;
		// XOR of the old and new flag: false then true gives true, and true then true gives false.
		// The result is true only when running changed.
		reset ^= running;
		return reset;
	}

	public final boolean writeBytes(byte[] bytes) {
		synchronized (writeLock) {
			// The full check and the put share writeLock, so concurrent writers cannot push the
			// queue past its bound.
			if (writeQueue.isFull()) {
				PodLog.logError(this, TAG, "Write queue full - msg lost");
				return false;
			}
			writeQueue.put(bytes);
		}
		return true;
	}
	
	public boolean writeBytesWithTag(byte[] msg, String tag) {
		return writeBytes(msg);
	}

	public void clearWriteQueue(){
		synchronized (writeLock) {
			writeQueue.clear();
		}
	}
	
	protected void onConnected() {
		// The state only moves to connected when not yet connected or while reconnecting.
		// Otherwise only retryDelay is reset from SenseApi.recnxRetry.
		if(!connected || reconnecting) {
			reconnecting= false;
			// Activity and sample times restart at 0 for the new link.
			lastActivity = 0;
			lastSample = 0;
			synchronized(stateLock) {
				isConnected = true;
				isConnecting = false;
				
				Intent intent= new Intent("com.norlavio.senscore.ACTION_POD_STATE_CHANGE");
				intent.putExtra("KEY_POD_CNX_STATE", "POD_CNX_STATE_CONNECTED");
				intent.putExtra("POD_UID", uid.toInt());
				MyLocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				// The handler is optional; the broadcast goes out either way.
				if(handler != null) {
					Message msg = handler.obtainMessage(msgWhat);
					msg.arg1 = Constant.CNX_POD_ARG1_CONNECTED;
					msg.sendToTarget();
				}
			}
		} else {
			retryDelay= SenseApi.recnxRetry;
		}
	}

	public final boolean writeString(String msg) {
		synchronized (writeLock) {
			if (writeQueue.isFull()) {
				PodLog.logError(this, TAG, "Write queue full - msg lost");
				return false;
			}
			writeQueue.put(msg);
		}
		return true;
	}

	/** Makes the pod ready to take commands: opens its link unless it is active. */
	public void prepareCommand() {
		if (!active) {
			connect();
		}
	}

	/** Stops the measurement of a pod that takes the suspend command. */
	public void stopMeasurement() {
		// handleData decides whether this pod takes the suspend command. Only then is the link
		// opened if needed and the line queued.
		if (handleData("suspend")) {
			prepareCommand();
			writeString("suspend\n");
		}
	}

	protected void onDisconnected() {
		synchronized(stateLock) {
			isConnected = false;
			isConnecting = false;
			
			Intent intent= new Intent("com.norlavio.senscore.ACTION_POD_STATE_CHANGE");
			intent.putExtra("KEY_POD_CNX_STATE", "POD_CNX_STATE_DISCONNECTED");
			intent.putExtra("POD_UID", uid.toInt());
			MyLocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			if(handler != null) {
				Message msg= handler.obtainMessage(msgWhat);
				msg.arg1 = Constant.CNX_POD_ARG1_DISCONNECTED;
				msg.sendToTarget();
			}
		}
	}

	public void onReset() { 
	};


	public void onStatus(String o) {
	}; 
	protected void markClosed () { this.closed = true; }
	public final IpodUID getUid() { return uid; }
	public final boolean isActive() { return active; }
	public final boolean isConnected() { return active; }
	public final boolean isOnline() { return active || isConnecting; }
	public final boolean isRunning() { return running || active; }
	public final String getPodName() { return uid.get_name(); }
	public final void setPodName(String v) { if(v != null) uid.set_name(v); }
	public final String getModel() { return model; }
	public String getModelName() { return model; }

	protected final void onUnconnected() {
		// Unlike the other state callbacks, this one broadcasts before taking stateLock.
		Intent intent= new Intent("com.norlavio.senscore.ACTION_POD_STATE_OP");
		intent.putExtra("KEY_POD_CNX_OP", "POD_CNX_OP_UNCONNECTED");
		intent.putExtra("POD_UID", uid.toInt());
		MyLocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		synchronized(stateLock) {
			isConnected = false;
			isConnecting = false;
			if(handler != null) {
				Message msg = handler.obtainMessage(msgWhat);
				msg.arg1 = Constant.CNX_POD_ARG1_UNCONNECTED;
				msg.sendToTarget();
			}
		}
	}
	protected final void onConnecting() {
		// Uses the same guard as onConnected, so a call while connected and not reconnecting
		// changes nothing.
		if(!connected || reconnecting) {
			synchronized(stateLock) {
				this.isConnected = false;
				this.isConnecting = true;
				Intent intent= new Intent("com.norlavio.senscore.ACTION_POD_STATE_OP");
				intent.putExtra("KEY_POD_CNX_OP", "POD_CNX_OP_CONNECTING");
				intent.putExtra("POD_UID", uid.toInt());
				MyLocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				if(handler != null) {
					Message msg = handler.obtainMessage(msgWhat);
					msg.arg1 = Constant.CNX_POD_ARG1_CONNECTING;
					msg.sendToTarget();
				}
			}
		}
	}
	public final Collection getSensors() {
		synchronized(dataLock) {
			// The lock covers only fetching the view. The returned collection is backed by the map
			// and shows later changes.
			return sensors.values();
		}
	}
	
	public final Set getSensorIds() {
		synchronized(dataLock) {
			return sensors.keySet();
		}
	}
	
	public final String getMaxFreqKey() {
		synchronized(dataLock) {
			return maxFreqKey != null ? maxFreqKey : null;
		}
	}
	
	public final Float getSensorFloat(String key) {
		synchronized(dataLock) {
			Isensor2 sensor= (Isensor2)sensors.get(key);
			return sensor != null ? sensor.get_brute_normalised_float_value() : null;
		}
	}
	
	public final Map getFloatValues() {
		return floatValues;
	}
	
	public final LocalMessage getStateSnapshot() {
		LocalMessage msg= LocalMessage.obtain();
		// An extras map already on the message is emptied and refilled so no values from an
		// earlier use remain.
		if(msg.extras == null) {
			msg.extras= new HashMap();
		} else {
			msg.extras.clear();
		}
		// The copy is taken under dataLock, the lock processFrame holds while it updates
		// floatValues.
		synchronized(dataLock) {
			msg.extras.putAll(floatValues);
		}
		return msg; 
	}
}
