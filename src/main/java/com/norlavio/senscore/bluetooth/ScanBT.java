package com.norlavio.senscore.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.PodManager;
import com.norlavio.senscore.PodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.PodConnectorBT;
import com.norlavio.senscore.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

 /**
  * Android service that runs periodic Bluetooth discovery and keeps one PodConnectorBT per device
  * address; most of its state is static, so it outlives any one service instance.
  */
 public class ScanBT extends Service {

	static Context appContext;
	/** BT hw/sw support */
	private BluetoothAdapter bluetoothAdapter;

	// map BT address -> pod connector
	private static Map connectorsByAddress = new HashMap();
	/**
	 * Pods seen during the current scan, keyed by IpodUID; it is rebuilt at scan start and swapped
	 * with lastScanPods at scan end.
	 */
	static Map discoveredPods = null;

	// last scan list: compared with the next one to discover pods that are no longer seen
	static Map lastScanPods = null;
	/**
	 * Set to true on every swap at scan end and never cleared in this class.
	 */
	static boolean listSwapped = false;
	
	// length of the BT Address (in byte ) of devices that I discovered
	// 0 means no device discovered until now, either 6 or 8 bytes
	private static int addressLength = 0; 

	/** running service instance */
	private static ScanBT instance;
	/**
	 * Once set by terminate(), performScan does nothing until onCreate or onStartCommand clears
	 * it.
	 */
	private static boolean scanStopped;

	public static boolean scanRequested = false;
	private int scanPeriod; // scan period, ms
	private final IBinder binder = new ScanBinder(this);
	private ScanResultReceiver scanReceiver; // for BT scan results
	public final Handler handler = new Handler();

	public static final Object scanLock = new Object();

	// to prevent doing scan when one is running (re-entrance)
	// set when discovery is started, reset on BT discovery END
	boolean discovering = false;

	// to prevent to schedule 2 or + periodic scans
	boolean periodicScanActive = false;
	private java.util.Timer scanTimer; // the periodic scan's timer, cancelled when the scan stops

	// to discover unconnected pods: known ones missing from the later list and not online
	static HashMap findUnconnected(Map known_list, Map later_list) {
	      		// Stays null unless at least one pod qualifies, so callers must test the result
	      		// for null rather than for emptiness.
	      		HashMap result = null;

	      		// trivial cases: an empty later list loses every known pod
	      		if ((known_list == null) || (known_list.size() == 0)
	      						|| (later_list == null))
	      			return null;

	      		for (Iterator iter = known_list.keySet().iterator();
	      			iter.hasNext();) {
	      			IpodUID p = (IpodUID) (iter.next());

					if (!later_list.containsKey(p)) {
						PodConnectorBT c = (PodConnectorBT) known_list.get(p);
						// Pods that are still online are never reported, even when the latest scan
						// missed them.
						if (!c.isOnline()) {
							if (result == null)
								result = new HashMap();
							result.put(p, c);
						}
					}
				}

				return result;
			}

	/**
	 * Synchronized on the class monitor, not on scanLock, so it does not exclude the swap in
	 * ScanResultReceiver.
	 */
	public static synchronized void onDeviceFound(BluetoothDevice device) {
	      		String name, adr;

	      		// In simulator mode the device argument is ignored and may be null, and every call
	      		// maps to the same fixed address.
	      		if (!SenseApi.simulatorMode) {
					name = device.getName();
	
					if (name == null || (name.length() == 0))
						return;
	
					adr = device.getAddress();
					if (adr == null)
						return;
					// This null check comes before the connector lookup because a known address
					// writes into discoveredPods at once.
					if (discoveredPods == null)
						discoveredPods = new HashMap();
					if (addressLength == 0) {
						// A 17-character address such as "AA:BB:CC:DD:EE:FF" is taken as 6 bytes
						// and any other length as 8; only the first address seen decides it.
						addressLength = ((adr.length() == 17) ? 6 : 8);
					}
				} else {
					// simulator Mode, make some dummy address ( dummy name )
					// just for debug
					name = "BLUERADIOS_0000";
					adr = "00:01:02:03:04:05";
				}

				PodConnectorBT conn = (PodConnectorBT) connectorsByAddress.get(adr);

				if (conn != null) {
					// pod known by address
					// handle in the discoveredpods list
					discoveredPods.put(conn.getUid(), conn);
					// monitor again BT
					if (conn.setFlag(true)) {
						// notify the Client App's UI of pod found
						Intent serviceIntent = new Intent("com.norlavio.senscore.ACTION_POD_SCAN_DISCOVERED");
						serviceIntent.putExtra("POD_UID", conn.getUid().toInt());
						serviceIntent.putExtra("KEY_SOURCE_MSG", "SOURCE_IO_BT");
						MyLocalBroadcastManager.getInstance(appContext)
								.sendBroadcast(serviceIntent);
					} else {
						MyLog.i("ScanBT", "seen again " + adr);
					}
				} else {

					// create new pod id from the address and register the new
					// pod.
					// handle it to the PodManager
					IpodUID id = PodUID.getOrCreateNamed(Utils.macx_to_UID(adr),
							"SOURCE_IO_BT", name);

					// The cast assumes PodManager returns a BT connector for an id created with
					// SOURCE_IO_BT.
					conn = (PodConnectorBT) (PodManager.getConnector(id));

					// associate Device
					conn.setDevice(device);
					// monitor BT
					conn.setFlag(true);

					MyLog.i("ScanBT", "discovered " + adr);
					// associate address-pod id
					connectorsByAddress.put(adr, conn);

					if (discoveredPods == null)
						discoveredPods = new HashMap();
					// handle in the discoveredpods list
					discoveredPods.put(id, conn);
					// notify the Client App's UI of pod found
					Intent serviceIntent = new Intent(
							"com.norlavio.senscore.ACTION_POD_SCAN_DISCOVERED");
					// Unlike the known-pod broadcast above, this one carries no KEY_SOURCE_MSG
					// extra.
					serviceIntent.putExtra("POD_UID", id.toInt());
					MyLocalBroadcastManager.getInstance(appContext).sendBroadcast(
							serviceIntent);

				}

			}

	public static boolean isBluetoothEnabled() {
				// This throws if the device has no Bluetooth adapter.
				return android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled();
			}

	
	/**
	 * Keeps the connector of a BT address unique:
	 * if the address is already known, its association is
	 * replaced by the given connector.
	 * RETURN whether the address was known
	 * */
	public static boolean  replaceConnectorIfKnown(String addr, PodConnectorBT connector)
	{	if (null == addr || null == connector)
			return false;
		
		// Only an address already registered by onDeviceFound is replaced; an unknown address is
		// never added here.
		if (connectorsByAddress.get(addr) == null)
			return false;
	// REPLACE association Address - Connector
		connectorsByAddress.put(addr, connector);
		return true;
	}
	
	public static ScanBT getInstance() {
	      		if (instance == null)
	      			return null;
	      		return instance;
	      	}

	public static Map getLastScanPods() {
	      		return lastScanPods;
	      	}

	/**
	 * @return whether the BT addresses handled are long (8 bytes) rather than
	 *         short (6 bytes); false if no pod was discovered until now
	 */
	public static boolean isLongAddress() {
	      		return (addressLength == 8);
	      	}

	/**
	 * Registers the receiver only once; a second call while scanReceiver is set does nothing, and
	 * an exception is logged and swallowed.
	 */
	private void setupBluetooth() {

				try {
		      		if (scanReceiver == null) {
		      			bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
	
						scanReceiver = new ScanResultReceiver(this);
			
						// Register the BroadcastReceiver
						IntentFilter filter = new IntentFilter();
						filter.addAction(BluetoothDevice.ACTION_FOUND);
						// ACTION_STATE_CHANGED is not registered here, so the STATE_ON branch in
						// ScanResultReceiver only runs if that action reaches it some other way.
						filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	
						registerReceiver(scanReceiver, filter);
		      		}
				} catch (Exception e)
				{
						MyLog.e("ScanBT", "setupBluetooth " + e);
				}

		    	        
		}

	/**
	 * Runs on the main handler via ScanTaskRunner; bluetoothAdapter must already be set by
	 * setupBluetooth.
	 */
	final synchronized void performScan() {
		MyLog.d("ScanBT", "call performScan");
		if (scanStopped)
			return;

		if (!bluetoothAdapter.isEnabled()) {
			MyLog.i("ScanBT", "BT not enables ask for it ..");
			Intent serviceIntent = new Intent("com.norlavio.senscore.ACTION_BT_NOT_ENABLED");
			MyLocalBroadcastManager.getInstance(appContext).sendBroadcast(serviceIntent);
		} else {
			try {
				if (bluetoothAdapter.isDiscovering()) {
					MyLog.i("ScanBT",
							"asked to start BT-scan and already started");
					if (discovering == false) {
						// temporary view inconsistency
						MyLog.i("ScanBT",
								"incoherency my flag says no scan");
					}
				} else {
					if (discovering) {
						// temporary view inconsistency
						MyLog.i("ScanBT",
								"incoherency BT-scan says OFF and my flag says scan ON");
						// continue
					}

					// A new map is used for each scan so results from earlier scans are not merged
					// in; the end-of-scan swap depends on this.
					discoveredPods = new HashMap();
					MyLog.d("ScanBT", "call now startDiscovery()");
					// startDiscovery returns false on failure; discovering then stays false so the
					// next period tries again.
					discovering = bluetoothAdapter.startDiscovery();

					if (discovering) {
						MyLog.d("ScanBT", "STARTed BT-scan");
						Intent serviceIntent = new Intent(
								"com.norlavio.senscore.ACTION_POD_SCAN_STARTED");
						MyLocalBroadcastManager.getInstance(appContext).sendBroadcast(
								serviceIntent);
					} else { // STARTING FAILED
						MyLog.e("ScanBT",
								"**** STARTed BT-scan FAILURE");
					}
				}
			} catch (Exception e) {
				MyLog.e("ScanBT", e.toString());
				discovering = false;
			}
		}

	}

	public final void schedulePeriodicScan() {
		if (!periodicScanActive) {
			periodicScanActive = true;
			// The first run is after 1 s and then every scanPeriod ms, for example 30000. The
			// Timer is cancelled where periodicScanActive is cleared.
			scanTimer = new java.util.Timer();
			scanTimer.schedule(new PeriodicScanTask(this),
					1000, scanPeriod);
		}
	}

	public final void stopPeriodicScan() {
		// a next request of scan must ask to start it
		scanRequested = false;

		// the periodic scan should be off: if timer already active no scan
		// is posted at next run
		if (periodicScanActive) {
			periodicScanActive = false;
			scanTimer.cancel();
		}
	}

	public final void terminate() {

		// Flags are cleared before the receiver is unregistered so any pending timer run or scan
		// call stops.
		scanStopped = true;
		stopPeriodicScan();

	        	if (scanReceiver != null) {
	      			unregisterReceiver(scanReceiver);
	      			scanReceiver = null;
	      		}

	      		stopSelf();
	      	}

	public final void startScanning() {

		MyLog.d("ScanBT", "start_periodic_scan");

		appContext = getApplicationContext();

		setupBluetooth();

		// The period is read from preferences, and 30000 ms is stored there if no value exists.
		scanPeriod = Configuration.instance().getIntOrStore(Configuration.PREFS_KEY_INT_SCAN_FREQ, 30000);

		// schedule scanning according to class variable
		schedulePeriodicScan();

	}

	@Override
	public IBinder onBind(Intent intent) {
	      		return binder;
	      	}
	      
	@Override
	public void onCreate() { 
		super.onCreate();
		
				instance = this;
				scanStopped = false;
				discovering = false;
				
						MyLog.i("ScanBT", "onCreate");

	      	}
	      
	
	
		@Override
	public void onDestroy() {
	        	if (scanReceiver != null) {
	      			unregisterReceiver(scanReceiver);
	      			scanReceiver = null;
	      		}	      		
	      		instance = null;
	      	}
	
	 
	 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	      		MyLog.i("ScanBT", "onStartCommand");

				appContext = getApplicationContext();

				// A restart clears the stop flag; the periodic scan is scheduled only if one was
				// requested, and that request is used up here.
				scanStopped = false;
				discovering = false;
				instance = this;

				setupBluetooth();

				scanPeriod = Configuration.instance().getIntOrStore(Configuration.PREFS_KEY_INT_SCAN_FREQ, 30000);

				// schedule scanning if it was requested
				if (scanRequested) {
					schedulePeriodicScan();
				}
				scanRequested = false;
	
				// START_NOT_STICKY: the system will not recreate the service on its own after
				// killing it.
				return START_NOT_STICKY;
	      	}
	 
}
