package com.norlavio.senscore;

/**
 * To centralized constants values
 */
public class Constant {
	
	/**
	 * Not final, unlike most values here, so it can be changed at runtime.
	 */
	public static int ACTIVITY_REQUEST_ENABLE_BT = 2;
	
	/**
	 * Result avec pod choisi
	 */
	public static final int ACTIVITY_CHOOSE_POD = 1;

	/**
	 * Text shown in place of a value that is not available.
	 */
	public static final String NO_VALUE = "--";

	/**
	 * New line value
	 */
	public static final String NL = "\n";

	/**
	 * Log tag shared by classes that use these constants.
	 */
	public static final String TAG = "BT_Device_DYLOS";

	/**
	 * Data frame ORIGIN
	 */
	public static final String SOURCE_IO_VOID      = "SOURCE_IO_VOID";
	/**
	 * These origin strings are equal to their own constant names, so they can be logged or
	 * compared as text.
	 */
	public static final String SOURCE_IO_ANDROID = "SOURCE_IO_ANDROID";
	public static final String SOURCE_IO_BT      = "SOURCE_IO_BT";
	public static final String SOURCE_IO_USB     = "SOURCE_IO_USB";
	public static final String SOURCE_IO_WIFI    = "SOURCE_IO_WIFI";
	public static final String SOURCE_IO_SERVER  = "SOURCE_IO_SERVER";
	
	// source type default not initialized, means : no info
	public static final int SOURCE_TYPE_VOID   =-1;
	// source locale
	public static final int SOURCE_TYPE_LOCAL  = 0;
	// source remote
	public static final int SOURCE_TYPE_REMOTE = 1;
	
	/**
	 * Key to save frame in broadcast Intent
	 */
	public static final String KEY_FRAME_TYPE = "KEY_FRAME_TYPE";
	
	/**************************************************************
	 * 
	 * Action to send on the broadcast bus
	 *  some with data some without data
	 * 
	 *************************************************************/

	/**
	 * Bluetooth is not enabled
	 */
	public static final String ACTION_BT_NOT_ENABLED = "com.norlavio.senscore.ACTION_BT_NOT_ENABLED";

	/**
	 * Return CNCTION_CONNECTED or CNCTION_UNCONNECTED
	 */
	public static final String ACTION_POD_STATE_CHANGE  = "com.norlavio.senscore.ACTION_POD_STATE_CHANGE";

	/**
	 * To get or set the state of a pod
	 */
	public static final String ACTION_POD_STATE_OP  = "com.norlavio.senscore.ACTION_POD_STATE_OP";
	
	/**
	 * Action indicating that sensor data has been updated
	 */
	public static final String ACTION_SENSOR_DATA_UPDATE = "com.norlavio.senscore.ACTION_SENSOR_DATA_UPDATE";

	/**
	 * Action indicating that a gps point field has been updated
	 */
	public static final String ACTION_GPS_DATA_UPDATE = "com.norlavio.senscore.ACTION_GPS_DATA_UPDATE";

	/**
	 * Action indicating scan will start
	 */
	public static final String ACTION_POD_SCAN_STARTED = "com.norlavio.senscore.ACTION_POD_SCAN_STARTED";
	
	/**
	 * Action indicating a pod discovery
	 */
	public static final String ACTION_POD_SCAN_DISCOVERED = "com.norlavio.senscore.ACTION_POD_SCAN_DISCOVERED";

	/**
	 * Action indicating a pod lost
	 */
	public static final String ACTION_POD_SCAN_LOST = "com.norlavio.senscore.ACTION_POD_SCAN_LOST";

	/**
	 * Action providing the list of pod discovered
	 */
	public static final String ACTION_POD_SCAN_LIST = "com.norlavio.senscore.ACTION_POD_SCAN_LIST";
	
	/**
	 * Distinct from ACTION_SENSOR_DATA_UPDATE; receivers must register for the exact action string
	 * they expect.
	 */
	public static final String ACTION_SENSOR_DATA_CHANGED = "com.norlavio.senscore.ACTION_SENSOR_DATA_CHANGED";

	/**
	 * Distinct from ACTION_GPS_DATA_UPDATE; the two names are not interchangeable.
	 */
	public static final String ACTION_GPS_DATA_CHANGED = "com.norlavio.senscore.ACTION_GPS_DATA_CHANGED";
	
	public static final String ACTION_POD_HEALTH_DATA = "com.norlavio.senscore.ACTION_POD_HEALTH_DATA";

	public static final String ACTION_POD_CONFIG_UPDATE = "com.norlavio.senscore.ACTION_POD_CONFIG_UPDATE";

	public static final String ACTION_POD_LIST_UPDATE = "com.norlavio.senscore.ACTION_POD_LIST_UPDATE";

	public static final String ACTION_REMOTE_SERVER_STATE = "com.norlavio.senscore.ACTION_REMOTE_SERVER_STATE";

	/**
	 * Dylos Frame Key
	 */
	public static String DYLOS_FRAME_TYPE = "dylos";

	/**
	 * Pod types
	 */
	public static final String POD_TYPE_SENSORTAG = "SENSORTAG";
	public static final String POD_TYPE_DYLOS     = "DYLOS";
	public static final String POD_TYPE_SENSPOD    = "SENSPOD"; 
	public static final String POD_TYPE_POD2       = "POD2";
	public static final String POD_TYPE_ATMOTAG    = "ATMOTAG";
	public static final String POD_TYPE_NEFELINA   = "NEFELINA";

	/**
	 * Neither final nor public, so subclasses and the package can change it.
	 */
	protected static String DEFAULT_VALUE = "10";

	
	/**
	 * The key string is "KEY_SOURCE_MSG", not the constant's own name; use the constant rather
	 * than typing the text.
	 */
	public static final String KEY_SOURCE_IO              = "KEY_SOURCE_MSG";
	public static final String SOURCE_MSG_POD             = "SOURCE_MSG_POD";

	
	/**
	 * Pod connection states
	 */
	public static final int CNX_POD_ARG1_UNCONNECTED   = 0;
	/**
	 * In this set, disconnected is -1 and differs from unconnected, which is 0.
	 */
	public static final int CNX_POD_ARG1_CONNECTED     = 1;
	public static final int CNX_POD_ARG1_CONNECTING    = 2;
	public static final int CNX_POD_ARG1_DISCONNECTING = 3;
	public static final int CNX_POD_ARG1_DISCONNECTED = -1;

	/**
	 * A separate numbering from CNX_POD_ARG1_*: connected is 3 here but 1 there, so the two sets
	 * must not be mixed.
	 */
	public static final int CNCTION_UNKNOWN   = 0;
	public static final int CNCTION_UNCONNECTED  = 1;
	public static final int CNCTION_CONNECTING = 2;
	public static final int CNCTION_CONNECTED = 3;

	// Pod connection keys
	public static final String KEY_POD_CNX_STATE      = "KEY_POD_CNX_STATE";
	public static final String KEY_POD_CNX_OP         = "KEY_POD_CNX_OP";
	public static final String KEY_REMOTE_SERVER_STATE         = "KEY_REMOTE_SERVER_STATE";

	// Key state
	public static final String POD_CNX_STATE_CONNECTED = "POD_CNX_STATE_CONNECTED";
	public static final String POD_CNX_STATE_DISCONNECTED = "POD_CNX_STATE_DISCONNECTED";

	// Key op
	public static final String POD_CNX_OP_CONNECTING = "POD_CNX_OP_CONNECTING";
	public static final String POD_CNX_OP_DISCONNECTING = "POD_CNX_OP_DISCONNECTING";
	public static final String POD_CNX_OP_UNCONNECTED = "POD_CNX_OP_UNCONNECTED";

	// Key to store one even Frame
	public static final String KEY_POD_FRAME                    = "KEY_POD_FRAME";
	// Key to store sensor frames
	public static final String POD_SENSOR_ID = "POD_SENSOR_ID";

	/**
	 * Lower-case keys under which Dylos particle readings are stored in a frame.
	 */
	public static final String SENSOR_DYL_10_FRAME_KEY = "pm10";
	public static final String SENSOR_DYL_25_FRAME_KEY = "pm25";

	/**
	 * Frame delimiters and commands
	 */

	// Start_of _frame character
	public final static char INTEL_FRAME_SOF_CHAR = '§';
	// End_of _frame character
	public final static char INTEL_FRAME_EOF_CHAR = '¨';
	// Start_of _frame string
	public static final String  INTEL_FRAME_SOF_ST = String.valueOf(INTEL_FRAME_SOF_CHAR);
	// End_of _frame string
	public static final String  INTEL_FRAME_EOF_ST = String.valueOf(INTEL_FRAME_EOF_CHAR);

	// Start_of _frame byte
	public final static byte INTEL_FRAME_SOF = (byte) 0xA7;
	// End_of _frame byte
	public final static byte INTEL_FRAME_EOF = (byte) 0xA8;

	// data frame
	public final static byte INTEL_FRAME_DATA = (byte) 0x20;
	// Ping frame
	public final static int INTEL_FRAME_CMD_PING = 1;
	// Status Short frame
	public final static int INTEL_FRAME_CMD_STATUS_SHORT = 2;
	// Status long frame
	public final static int INTEL_FRAME_CMD_STATUS_LONG = 3;
	// Get frequency frame
	public final static int INTEL_FRAME_CMD_GET_FREQ = 4;
	// Set frequency frame
	public final static int INTEL_FRAME_CMD_SET_FREQ = 5;

	/**
	 * Intent extra key whose value is one of the KEY_DATA_TYPE_* strings below.
	 */
	public static final String  KEY_DATA_TYPE = "KEY_DATA_TYPE";
	public static final String  KEY_DATA_TYPE_RECV_EPOCH = "KEY_DATA_TYPE_RECV_EPOCH";
	public static final String  KEY_DATA_TYPE_GPS_FRAME = "KEY_DATA_TYPE_GPS_FRAME";
	public static final String  KEY_DATA_TYPE_SENSOR_EPOCH = "KEY_DATA_TYPE_SENSOR_EPOCH";
	public static final String  KEY_DATA_TYPE_PARSED_SENSOR_UPDATE = "KEY_DATA_TYPE_PARSED_SENSOR_UPDATE";
	
	public static final String KEY_DATA_TYPE_SENSOR_UPDATE = "KEY_DATA_TYPE_SENSOR_UPDATE";


	/**
	 * Extra holding a pooled message index; the broadcast manager reads it and treats -1 as no
	 * index.
	 */
	public static final String POD_MSG_INDEX = "POD_MSG_INDEX";
	public static final String POD_LIST_UID = "POD_LIST_UID";
	public static final String POD_UID = "POD_UID";
	public static final String POD_NAME = "POD_NAME";
	/**
	 * Plain text, so renaming that class does not update this value.
	 */
	public static final String CLASS_NAME_SENSPOD_CONNECTOR_BT = "SenspodConnectorBT";


}
