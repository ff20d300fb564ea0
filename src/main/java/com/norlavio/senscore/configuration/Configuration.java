package com.norlavio.senscore.configuration;

import android.content.SharedPreferences;

import com.norlavio.senscore.log.MyLog;

import java.util.HashMap;

/**
 * Preferences wrapper with an in-memory cache; the value type is chosen by the key prefix.
 */
public final class Configuration {

public static final String TAG = "Configuration"; 

public final static String 	   SENSLINK_PREFS = "SENSLINK_PREFS";
public static final String 	  PREFS_TYPE_BOOL = "PREFS_KEY_BOOL_";
public static final String PREFS_TYPE_FLOAT = "PREFS_KEY_FLOAT_";
public static final String   PREFS_TYPE_INT = "PREFS_KEY_INT_";
public static final String  PREFS_TYPE_LONG = "PREFS_KEY_LONG_";
public static final String PREFS_TYPE_STRING = "PREFS_KEY_STR_";

public final static String PREFS_KEY_INT_STORE_FREQ =       PREFS_TYPE_INT+"STORE_FREQ_";
public static final String 	PREFS_KEY_BD_ADDR = PREFS_TYPE_STRING+"BD_ADDR";
public static final String 	PREFS_KEY_BD_PORT = PREFS_TYPE_INT+"BD_PORT";
public static final String 	PREFS_KEY_SENSPOD_NAME = PREFS_TYPE_STRING+"SENSPOD_NAME";
/** SENSLINK PATIENT UID */
public static final String PREFS_KEY_PATIENT_UID = PREFS_TYPE_STRING+"PATIENT_UID";
public static final String PREFS_KEY_SENSLINK_ID = PREFS_TYPE_STRING+"SENSLINK_ID";
/**
 * This key has no type prefix, so it is handled as a string.
 */
public static final String PREFS_KEY_SENSPOD_UID = "PREFS_KEY_SENSPOD_UID";
public static final String PREFS_KEY_SENSPOD_ADDR = PREFS_TYPE_STRING+"SENSPOD_ADDR";
// Persistent choice of GPS
public static final String PREFS_KEY_BOOL_PHONE_GPS = PREFS_TYPE_BOOL+"PHONE_GPS";
public static final String PREFS_KEY_BOOL_SENSPOD_GPS = PREFS_TYPE_BOOL+"SENSPOD_GPS";
// Persistent Choice : Background File Upload
public static final String PREFS_KEY_BOOL_BACKGROUND_FILE_UPLOAD = PREFS_TYPE_BOOL+"BACKGROUND_FILE_UPLOAD";
public static final String PREFS_KEY_BOOL_BACKGROUND_FILE_UPLOAD_ONLY_WIFI = PREFS_TYPE_BOOL+"BACKGROUND_FILE_UPLOAD_ONLY_WIFI";

/** Persistent references to Remote Interface */
public static final String PREFS_KEY_STR_STORE_TITLE = PREFS_TYPE_STRING+"STORE_TITLE_";
public static final String PREFS_KEY_STR_STORE_NAME = PREFS_TYPE_STRING+"STORE_NAME_";

public static final String PREFS_KEY_BOOL_REMOTE_CMD = PREFS_TYPE_BOOL+"REMOTE_CMD";
public static final String PREFS_KEY_BOOL_STORE_REMOTE_MEASUREMENT = PREFS_TYPE_BOOL+"STORE_REMOTE_MEASUREMENT";

public static final String PREFS_KEY_STR_SENSOR_PARAMETERS = PREFS_TYPE_STRING+"SENSOR_PARAMETERS";
public static final String PREFS_KEY_BOOL_IS_PUBLISHER_ACTIVE = PREFS_TYPE_BOOL+"IS_PUBLISHER_ACTIVE";

public static final String PREFS_KEY_STR_CALIBRATION_FORMULAS = PREFS_TYPE_STRING+"CALIBRATION_FORMULAS";

// scan period, ms
public static final String PREFS_KEY_INT_SCAN_FREQ = PREFS_TYPE_INT+"SCAN_FREQ";

public static final String PREFS_KEY_STR_POD_FAVORITE_LIST = PREFS_TYPE_STRING+"POD_FAVORITE_LIST";


public static final String PREFS_KEY_BOOL_STORE_ON = PREFS_TYPE_BOOL+"STORE_ON_";
public static final String PREFS_KEY_STR_INDICE_POD_LIST = PREFS_TYPE_STRING+"INDICE_POD_LIST";
public static final String PREFS_KEY_STR_SENSPOD_TYPE_LIST = PREFS_TYPE_STRING+"SENSPOD_TYPE_LIST";
public static final String PREFS_KEY_STR_SENSPOD_INFO_DATA_ = PREFS_TYPE_STRING+"SENSPOD_INFO_DATA_";
public static final String PREFS_KEY_STR_SENSPOD_CONFIG_DATA_ = PREFS_TYPE_STRING+"SENSPOD_CONFIG_DATA_";

public static final String PREFS_KEY_STR_SENSOR_LIMITS_LIST_ = PREFS_TYPE_STRING+"SENSOR_LIMITS_LIST_";

public static final String PREFS_KEY_STR_SENSPOD_TYPE_SENSOR_PARSING_DESCRIPTION_ = PREFS_TYPE_STRING+"SENSPOD_TYPE_SENSOR_PARSING_DESCRIPTION_";

public static final String PREFS_KEY_STR_SENSPOD_INFO_DISPLAYING_SENSOR_CFG_ = PREFS_TYPE_STRING+"SENSPOD_INFO_DISPLAYING_SENSOR_CFG_";

/**
 * Set by the last constructor call; instance() returns null before any Configuration is built.
 */
static Configuration instance  = null; 

SharedPreferences prefs;

// in-memory copy of the preferences
     HashMap cache; 
   /**
    * Convenient shorthand method for storing a particular float value under a
    * given key, and makes the operation synchronous (be carefull when using).
    *
    * @param key
    * The key under which to store the preference.
    * @param value
    * The value that will be stored in the preference.
    */
   private void storeFloat(String key, float value) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putFloat(key, value);
      editor.commit();
      // IO cache
      cache.put(key, value);
   }

   /**
    * Convenient shorthand method for storing a particular long value under a
    * given key, and makes the operation synchronous (be carefull when using).
    *
    * @param key
    * The key under which to store the preference.
    * @param value
    * The value that will be stored in the preference.
    */
   private void storeLong(String key, long value) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong(key, value);
      editor.commit();
      // IO cache
      cache.put(key, value);
   }
   
	// returns the cached value typed by the key prefix, storing the default if missing
	private Object getOrStoreDefault(String key, Object defaultValue )
	{Object ret = null;
	
	// A wrong default type for the key's prefix causes a ClassCastException; it is logged and null
	// is returned.
	try {
	if (key.startsWith(PREFS_TYPE_STRING)) {
		ret =(String) cache.get(key);

		if (ret == null) {
			storeString(key, (String)defaultValue);
			ret = defaultValue;
		}
	} else {
		// The key prefixes are distinct, so testing them in any order gives the same result.
		if (key.startsWith(PREFS_TYPE_INT)) {
			ret = (Integer) cache.get(key);

			if (ret == null) {
				storeInt(key, (Integer) defaultValue);
				ret = defaultValue;
			}
		} else {
			if (key.startsWith(PREFS_TYPE_BOOL)) {
				ret = (Boolean) cache.get(key);

				if (ret == null) {
					storeBoolean(key, (Boolean) defaultValue);
					ret = defaultValue;
				}  
			} else
			if (key.startsWith(PREFS_TYPE_LONG)) {
				ret= (Long) cache.get(key);

				if (ret == null) {
					storeLong(key, (Long) defaultValue);
					ret = defaultValue;
				}
			} else {
				if (key.startsWith(PREFS_TYPE_FLOAT)) {
					ret = (Float) cache.get(key);

					if (ret == null) {
						storeFloat(key, (Float) defaultValue);
						ret = defaultValue;
					}
				} else {
					// no prefix recognized : manage it as a string
					ret =(String) cache.get(key);
	
					if (ret == null) {
						storeString(key, (String)defaultValue);
						ret = defaultValue;
					}
				}
			}
		}
	}
	} catch (Exception e)
	{ MyLog.e(TAG, e.toString());
	}
	return ret;
	}
	

/**
* Convenient shorthand method for storing a particular string value under a
* given key, and makes the operation synchronous (be carefull when using).
*
* @param key
* The key under which to store the preference.
* @param value
* The value that will be stored in the preference.
*/
private void storeString(String key, String value) {
	SharedPreferences.Editor editor = prefs.edit();
	editor.putString(key, value);
	editor.commit();
	// IO cache
	cache.put(key, value);
}

/**
* Convenient shorthand method for storing a particular integer value under
* a given key, and makes the operation synchronous (be carefull when using).
*
* @param key
* The key under which to store the preference.
* @param value
* The value that will be stored in the preference.
*/
private void storeInt(String key, int value) {
	SharedPreferences.Editor editor = prefs.edit();
	editor.putInt(key, value);
	editor.commit();
	// IO cache
	cache.put(key, value);
	}
/**
* Convenient shorthand method for storing a particular boolean value under a
* given key, and makes the operation synchronous (be carefull when using).
*
* @param key
* The key under which to store the preference.
* @param value
* The value that will be stored in the preference.
*/
private void storeBoolean(String key, boolean value) {
	SharedPreferences.Editor editor = prefs.edit();
	editor.putBoolean(key, value);
	editor.commit();
	// IO cache
	cache.put(key, value);
	}



/**
 * one time configuration: sets the instance, the preference file and
 * the current cache status
 */
public Configuration(SharedPreferences PREFS)
{
		
	instance = this;
	
	// get a reference to the preference file for this app
        prefs = PREFS;
        
       // speed optimization: cache must be updated at each configuration write
       cache = new HashMap(prefs.getAll());
  
   }


public static Configuration instance() {
	      		return instance;
	      	}
	      
	// IO cache
	public final int  getInt(String key, int  defaultValue)
	{
		// This unboxing throws NullPointerException if getOrStoreDefault returned null after an
		// error.
		return ((Integer) getOrStoreDefault(key, defaultValue)).intValue();
		}
	
	public final String  getString(String key, String  defaultValue)
	{
		
		
		return (String)(getOrStoreDefault(key, defaultValue));
	}
	
	public final void setValue(String  key, Object  value)
	{
	SharedPreferences.Editor editor = prefs.edit();
	
	try {
	if (key.startsWith(PREFS_TYPE_STRING)) {
		editor.putString(key, (String)value);
	} else {
		if (key.startsWith(PREFS_TYPE_INT))
			editor.putInt(key, (Integer)value);
		else {
			if (key.startsWith(PREFS_TYPE_BOOL))
				editor.putBoolean(key, (Boolean)value);
			else {
				if (key.startsWith(PREFS_TYPE_LONG))
					editor.putLong(key, (Long)value);
				else {
					if (key.startsWith(PREFS_TYPE_FLOAT))
						editor.putFloat(key, (Float)value);
					else {
						// no prefix recognized : manage it as a string
						editor.putString(key, (String)value);
					}
				}
			}
		}
	}
	
	// IO cache
	cache.put(key, value);
	
	editor.commit();
	} catch (Exception e)
	{ MyLog.e(TAG, ".put "+e.toString());
	
	}
	
	}
	
	public final boolean  getBoolean(String key, boolean  defaultValue)
	{
		return ((Boolean) getOrStoreDefault(key, defaultValue)).booleanValue();
	}

	// returns the cached int, storing the given value if missing; -1 on error
public final int getIntOrStore(String key, int  value)
{ 
	// -1 is returned when the cached value is not an Integer; it can also be a real stored value.
	int ret = -1;
	
	try {
		Integer obj  = (Integer) cache.get(key);
		if (obj != null) {
			ret = obj;
		}  else
		{
			storeInt(key, value);
			ret = value;	
		}
	} catch (Exception e)
	{
		MyLog.e(TAG, e.toString());
	}

	return ret;
}

// returns the cached boolean, storing the given value if missing; false on error
public final boolean  getBooleanOrStore(String key, boolean  value)
{
	boolean ret = false;
	
	
	try {
		Boolean obj  = (Boolean) cache.get(key);
		if (obj != null) {
			ret = obj;
		}  else
		{		
			// A key without the bool prefix is stored as a string here; the String cast then fails
			// and the error is logged.
			setValue(key, value);
			ret = value;	
		}
	} catch (Exception e)
	{
		MyLog.e(TAG, e.toString());
	}
	return ret;
}


public final String get_and_set_String(String key, String value){
	String ret = null;
	try {
		ret  = (String) cache.get(key);
		
		if (ret == null) {
			// retrieve, not found: default
			storeString(key, value);
			ret = value;
		}
		} catch (Exception e)
		{ 	MyLog.e(TAG, e.toString());
		}
	
	return ret ;
	
}

	// perform store only if different from the cached value and return True / False
	public final boolean  put_if_different(String key, Object value)
	{ boolean ret = false;
	
	try {
		if (key.startsWith(PREFS_TYPE_STRING)) {
			String old  = (String)cache.get(key);
			
			if (old == null || !old.equals(value))
			{ 	storeString(key, (String)value);
				ret = true;
			}
		} else {
			if (key.startsWith(PREFS_TYPE_INT)) {
				Integer old=  (Integer) cache.get(key);
	
				if (old == null || !old.equals(value)) {
					storeInt(key, (Integer)value);
					ret = true;
				}
			} else {
				if (key.startsWith(PREFS_TYPE_BOOL)) {
					Boolean old = (Boolean) cache.get(key);
		
					if (old == null || !old.equals(value)) {
						storeBoolean(key, (Boolean)value);
						ret = true;
					}  
				} else
				if (key.startsWith(PREFS_TYPE_LONG)) {
					Long old= (Long) cache.get(key);
		
					if (old == null || !old.equals(value))
					{
					storeLong(key, (Long)value);
					ret = true;
					}
				} else {
					if (key.startsWith(PREFS_TYPE_FLOAT)) {
						Float old = (Float) cache.get(key);
			
						if (old == null || !old.equals(value)) {
							storeFloat(key, (Float)value);
							ret = true;
						}
					} else {
						// no prefix recognized : manage it as a string
						String old = (String)cache.get(key);
			
						if (old == null || !old.equals(value)) {
							storeString(key, (String)value);
							ret = true;
						}
					}
				}
			}
		}
		
		} catch (Exception e)
		{ 	MyLog.e(TAG, e.toString());
		}
	
	return ret;
    }
}
