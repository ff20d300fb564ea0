/*
 * Singleton entry point of the sensing API. The first init call builds it: the constructor opens
 * preferences into Configuration, applies the running mode to logging, logs a version line, and
 * starts services (Bluetooth scanner, pod manager context, GPS). Global switches and timing values
 * live in static fields, so every instance reads and writes the same state. Frame and LocationFix
 * accessors take a pooled LocalMessage by hash, read its payload, and release the message. Scan
 * requests go to the ScanBT instance when one exists; otherwise they set or clear its
 * scanRequested flag.
 */
package com.norlavio.senscore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.norlavio.senscore.bluetooth.ScanBT;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.LocalMessage;
import com.norlavio.senscore.util.LocationFix;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class SenseApi implements IsenseApi {
	
	// == STATICS ==
    protected static SenseApi sInstance;
	
	// == PERMANENTS ==
	// 1 = release (live) mode, 0 = debug mode
	public static int runningMode;
	
	// == THE STATE ==
	public static boolean scanAllowed = true;
	public static boolean btAllowed = true;
	public static boolean sendAllowed = true;

	public static boolean ready = true;

	// == IMPERMANENT ==
	public static boolean enabledFlag = true;
	public static boolean simulatorMode = false;
	/**
	 * startServices seeds both periods with 10000 and recnxRetry with 3; the synchronized setters
	 * below return the value they replace.
	 */
	public static long controlCnxPeriod;
	public static long controlUnconnectedPeriod;
	public static int recnxRetry;

	// == methods ==
	public static final synchronized boolean isReady() {
		return ready;
	}

	public static final synchronized boolean isScanAllowed() {
		return scanAllowed;
	}
	
	public static final synchronized void enableScan() {
		scanAllowed = true; 
	}

	// == variables ==
    protected Context context = null;

    // == CONSTRUCTOR ==
    protected SenseApi( Context context ) {
        // sInstance is set before anything else, so code reached from startServices, such as
        // GpsSettings.load calling SenseApi.instance(), finds this object and not null.
        sInstance = this;
        this.context = context.getApplicationContext();
        // Configuration is built from the shared preferences before startServices, because the GPS
        // load there reads Configuration.instance().
        new Configuration(this.context.getSharedPreferences("SENSLINK2_PREFS", 0));
        // Release mode is set here; set_running_release_mode can switch it later and reapply the
        // logging settings.
        runningMode = 1;

        applyRunningMode();
        try {
            // describeVersion runs inside the try, so a failure there is logged and construction
            // still goes on to startServices.
            Log.e("SenseApi", describeVersion());
        }
        catch ( Exception e) {
            Log.e("SenseApi.constructor ", e.toString());
        }
        startServices();
    }

	protected static boolean fileLogging = false;
	public static boolean debugMode = false;
    protected static boolean consoleLogging = false;
    protected static boolean autoStart = true;
	// executed after running mode is determined
	private static void applyRunningMode() {
		// Release mode turns all three logging flags off, so the log is cleared below and the
		// level becomes 1.
		if (1 == runningMode) {
			debugMode = false;
			consoleLogging = false;
			fileLogging = false;
		}
		else if (0 == runningMode) {
			// Debug mode leaves fileLogging unchanged, so it keeps its previous value, which is
			// false unless it was set elsewhere.
			debugMode = true;
			consoleLogging = true;
		}
		else {
			// Unexpected mode: fall back to debug mode
			runningMode = 0;
			debugMode = true;
			consoleLogging = true;
			fileLogging = false;
		}
		
		// Create _log file
		if ( fileLogging ) {
			// If opening the file fails, the code falls back to clearLog, the same call made when
			// file logging is off.
			try {
				MyLog.openLogFile("senslog.txt");
			}
			catch (Exception e) {
				System.err.println( " error while creating output stream " + e);
				MyLog.clearLog();
			}
		}
		else {
			MyLog.clearLog();
		}
		
		// set filter for logging
		if (debugMode) {
			MyLog.setLogLevel(5, consoleLogging);
		}
		else {
			MyLog.setLogLevel(1, consoleLogging);
		}
	}

	// ====================================================
	// accessors

	public static SenseApi instance() {
        return sInstance;
    }

    public static void init(Context context) {
        // Only the first call builds the singleton, and later calls ignore their context; the
        // constructor stores itself in sInstance, so the new expression's value is not needed.
        if (sInstance == null)
            new SenseApi(context);
    }

	// ====================================================
	@Override
	public void tone(int type) {

        // The vibrator is looked up lazily and cached in a static field; if the lookup fails or
        // yields null, the call does nothing and the lookup is tried again next time.
        if ( vibrator == null ) {
            try {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            catch (Exception ex) {
                Log.e("vibrator service: ", ex.toString());
            }
            if ( vibrator == null ) return;
        }

        // Type 2 plays two pulses, type 3 plays three, and any other type plays one 100 ms pulse;
        // a repeat index of -1 plays each pattern once.
        switch (type) {
            case 2:
                vibrator.vibrate(shortPattern, -1);
                break;
            case 3:
                vibrator.vibrate(longPattern, -1);
                break;
            default:
                vibrator.vibrate(100);
        }
	}
	
	// Vibration patterns: alternating off/on durations in ms
	private static final long[] shortPattern = { 0, 100 , 50, 100, 0 };
	private static final long[] longPattern = { 0, 100 , 50, 100, 50, 100, 0 };

	// ====================================================
    // Retrieved at run time
    private static Vibrator vibrator = null;

    public static void set_simulator(boolean activate) {
		simulatorMode = activate;
	}

	@Override
	public void set_period_scan ( int period) {
		// The period is in seconds, clamped to 10..120, and stored in milliseconds: 5 is stored as
		// 10000 and 300 as 120000.
		if ( period < 10) {
			period = 10;
        }
		if ( period > 120) {
            period = 120;
        }
		Configuration.instance().setValue("PREFS_KEY_INT_SCAN_FREQ", Integer.valueOf(period*1000));
	}

	@Override
	public boolean start_period_scan() {
		boolean result = true;
		// The request flag is raised before the instance check, so it is set either way; false is
		// returned when there is no ScanBT instance to start.
		ScanBT.scanRequested = true;
        ScanBT sbt = ScanBT.getInstance();
		if (sbt != null) {
            sbt.startScanning();
        }
		else {
			ScanBT.scanRequested = true;
			result = false;
		}
		return result;
	}

	@Override
	public boolean stop_period_scan() {
		// Returns true only when a live scanner was told to stop; otherwise only the pending
		// request flag is cleared.
		boolean result = false;
		if ( ScanBT.getInstance() != null) {
			ScanBT.getInstance().stopPeriodicScan();
			result = true;
		}
		else {
			ScanBT.scanRequested = false;
		}
		return result;
	}

	public final Context getContext() {
		return this.context;
	}

	protected void startServices() {
		// Default timing values are set first; the previous values these setters return are
		// discarded.
		set_control_cnx_period(10000L);
		set_control_unconnected_period(10000L);
		set_recnx_retry(3);
		
		// before any other initializations:
		TimeSync.setOffset(0L);
		
		// Pod manager
		PodManager podManager = PodManager.getInstance();
        podManager.setContext(this.context);

        // Start Scanner
		context.startService(new Intent( this.context, ScanBT.class));
		// The scanner service is started above in any case; init_scanBT then starts it again when
		// Bluetooth is enabled, or broadcasts ACTION_BT_NOT_ENABLED when it is not.
		init_scanBT();
		
		// Start tracking service
		if ( autoStart ) {
			// load reads the stored GPS choices and starts or stops TrackingService through
			// SenseApi.instance(), which already holds this object.
			GpsSettings gpsSet = GpsSettings.getInstance();
			gpsSet.load();
		}
	}

	// request to exit....
	boolean exitRequested = false;
	@Override
	public void exit() { this.exitRequested = true; }

	protected String describeVersion() {

		// D marks debug mode 0; R marks any other mode.
		if ( runningMode == 0) {
			return " " + versionString + " D started";
		}
		else {
			return " " + versionString + " R started";
		}
	}

	/**
	 * Evaluated once at class initialisation, while simulatorMode still holds false, so later
	 * set_simulator calls do not change this text.
	 */
	protected final static String versionString = "SenseApi - (c) Examplecorp - 2014-01-23 - V2.0 - BT " + (simulatorMode ? " SIMULATOR on" : "" );

    @Override
    public int src_type(String src) {
        int result;
        // A null source, or any string found inside the void tag (contains, not equals), counts as
        // void; the exact server tag is remote, and anything else is local.
        if ( src == null ||  "SOURCE_IO_VOID".contains(src)) {
            result = Constant.SOURCE_TYPE_VOID;
        }
        else
            if ( "SOURCE_IO_SERVER".equals(src) ) {
            result = Constant.SOURCE_TYPE_REMOTE;
        }
        else result = Constant.SOURCE_TYPE_LOCAL;
        return result;
    }

    @Override
    public int battery_level(float battery_voltage) {
        // The thresholds are scanned from highest to lowest, and the first one reached at index i
        // gives level i+2: 3.72 V passes 3.9, 3.8 and 3.75, stops at 3.7 (index 2), and gives
        // level 4. Anything below 3.61 stays at 1, and 3.9 or more gives 7.
        int level = 1;
        for ( int i = voltage_scale.length -1; i >= 0; --i )
        {
            if ( battery_voltage >= voltage_scale[ i ] )
            {
                level = i+2;
                break;
            }
        }
        return level;
    }

    @Override
    public long get_control_cnx_period() {
        return controlCnxPeriod;

    }

    @Override
    public long get_control_unconnected_period() {
        return controlUnconnectedPeriod;

    }

    @Override
    public int get_recnx_retry() {
        return recnxRetry;

    } // number of search to try to reconnect

    @Override
    public boolean init_scanBT() {
        boolean started = false;
        MyLog.i("SenseApi", "start Scan service if not started");
        try {
            // If Bluetooth is off, listeners are told through the local broadcast manager and
            // false is returned; an exception, such as one from a null context, is logged and also
            // yields false.
            if (ScanBT.isBluetoothEnabled()) {
                Intent scanService = new Intent( context, ScanBT.class);
                context.startService(scanService);
                started = true;
            }
            else {
                // BT is not available or not enabled
                Intent intent = new Intent( "com.norlavio.senscore.ACTION_BT_NOT_ENABLED");
                MyLocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        }
        catch( Exception ex ) {
            MyLog.e( "SenseApi", ".init_scanBT: probably _context is null - Call SensAPI.init(Context)");
            MyLog.e( "SenseApi", ".init_scanBT: " + ex.toString());
        }
        return started;
    }

    @Override
    public void stop_scanBT() {
        MyLog.i("SenseApi", "stop Scan service");
        ScanBT btService = ScanBT.getInstance();
        if (btService != null) btService.terminate();
    }


    @Override
	public Set scan_pod_list() {
		Map podsInRange = ScanBT.getLastScanPods();
		// Returns the device keys of the last scan, or null when no scan result is held.
		return ( podsInRange != null) ? podsInRange.keySet() : null;

	}

    @Override
	public LocationFix get_point( int msg_hash) {
		// Negative hashes are rejected at once. The pooled message is released after its payload
		// is read; a missing message or a payload of another type (the cast failure is caught)
		// gives null.
		if ( msg_hash < 0) return null;
		LocationFix loc_fix;
		try {
			LocalMessage m = LocalMessage.getFromPool( msg_hash );
			if ( m != null ) {
				loc_fix = (LocationFix) m.payload;
				m.release();
			}
			else loc_fix = null;
		}
		catch (Exception ex) {
			loc_fix = null;
		}
		return loc_fix;
	}

    @Override
	public IpodUID get_pod( int pod_uid_hash) {
		return PodUID.findByHash(pod_uid_hash);
	}

    @Override
	public String set_log_in_file( boolean mode) {
		String result = null;
		if ( mode) {
			File file = MyLog.openLogFile("norlavio_log_file.txt");
			// Only true opens a log file and returns its absolute path; false, or a failed open
			// that returns null, gives null.
			if (file != null) result = file.getAbsolutePath();
		}
		return result;
	}

    @Override
	public String get_string_brute_frame( int frame_hash) {
		// The frame reference is taken before the message is released and read afterwards; a
		// missing message, a wrong payload type or a null frame all give null through the empty
		// catch.
		if ( frame_hash < 0) return null;
		String result = null;
		try {
			LocalMessage m = LocalMessage.getFromPool( frame_hash );
			if ( m != null ) {
				SensorFrame frame = (SensorFrame) m.payload;
				m.release();
				result = frame.getRawString();
			}
		} catch (Exception ex) {
		}
		return result;
	}

	@Override
	public byte[] get_byte_brute_frame( int frame_hash) {
		if ( frame_hash < 0) return null;
		byte[] result = null;
		try {
			LocalMessage m = LocalMessage.getFromPool( frame_hash );
			if ( m != null ) {
				SensorFrame frame = (SensorFrame) m.payload;
				m.release();
				result = frame.getRawBytes();
			}
		} catch (Exception ex) {
		}
		return result;
	}
	
	@Override
	public SensorFrame get_frame( int frame_hash) {
		// Same pooled lookup and release as above, but returns the frame object itself.
		if ( frame_hash < 0) return null;
		SensorFrame frame = null;
		try {
			LocalMessage m = LocalMessage.getFromPool( frame_hash );
			if ( m != null ) {
				frame = (SensorFrame) m.payload;
				m.release();
			}
		} catch (Exception ex) {
		}
		return frame;
	}

    @Override
    public IpodUID get_or_create_pod(String src, String type, String name) {
        return PodUID.getOrCreateNamed(src, type, name);

    }

    @Override
    public boolean is_exit_required() {
        return exitRequested;

    }

    @Override
    public boolean is_BT_available() {
        return ScanBT.isBluetoothEnabled();

    }

    @Override
	public synchronized long set_control_cnx_period(long period) {
		// Each setter swaps in the new value and returns the old one; they are synchronized on the
		// instance, while the fields themselves are static.
		long previous = controlCnxPeriod;
		controlCnxPeriod = period;
		return previous;
	}

	@Override
	public synchronized long set_control_unconnected_period(long period) {
		long previous = controlUnconnectedPeriod;
		controlUnconnectedPeriod = period;
		return previous;
	}

    @Override
	public synchronized int set_recnx_retry(int retry) {
		int previous = recnxRetry;
		recnxRetry = retry;
		return previous;
	}

	@Override
	public void set_running_release_mode(boolean isRelease) {
		// true maps to mode 1 and false to mode 0; the logging settings are then reapplied at
		// once.
		runningMode = isRelease? 1 : 0;
		applyRunningMode();
	}
	
	@Override
	public boolean start_stop_service(Class type, boolean start) {
		boolean result = false;
		Intent serviceIntent = null;
		try {
			// Intent creation is guarded separately, so a failure there is logged and false is
			// returned without trying to start or stop anything.
			serviceIntent = new Intent( context, type);
		}
		catch( Exception ex) {
			MyLog.e( "SenseApi", type.getSimpleName() + ". initialisation " + ex.toString());
		}
		if ( serviceIntent != null) {
			try {
				if ( start) {
					// startService returns the component name or null, so a non-null result means
					// success; stopService reports whether a running service was stopped.
					ComponentName serviceName = context.startService(serviceIntent);
					result = (serviceName != null);
				}
				else result = context.stopService( serviceIntent);
			}
			catch (Exception ex) {
				MyLog.e( "SenseApi", ".start_stop_service " + ((start)? "launching " : "stopping ") + ex.toString() );
			}
		}
		return result;
	}

	// battery voltage thresholds in volts
    private static final float[] voltage_scale = new float[] {3.61F, 3.65F, 3.7F, 3.75F, 3.8F, 3.9F};
}
