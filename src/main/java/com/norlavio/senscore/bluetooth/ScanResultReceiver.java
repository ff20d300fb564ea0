package com.norlavio.senscore.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.PodConnectorBT;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Handles discovery results and discovery end for ScanBT; it is registered in setupBluetooth.
 */
final class ScanResultReceiver extends BroadcastReceiver {

 final ScanBT owner;

    ScanResultReceiver(ScanBT owner) { // save a reference to the owner:
        this.owner = owner;
    }
    
        		@Override
	public final void onReceive(Context context, Intent intent) {
	      			String action = intent.getAction();
	
	      			
	      			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
						// Discovery has found a device. Get the BluetoothDevice
						// object and its info from the Intent.
						BluetoothDevice device = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						ScanBT.onDeviceFound(device);
					} else {
					if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
						int state = intent.getIntExtra(
								BluetoothAdapter.EXTRA_STATE,
								BluetoothAdapter.STATE_OFF);
						if (BluetoothAdapter.STATE_ON == state) {
							// start periodic scan : cover the case that first
							// scan ask finds BT OFF
							owner.schedulePeriodicScan();
						}
					} else {
						if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
								.equals(action)) {
							// Discovery has completed
							HashMap to_notify = null;
							
							// notify, but FIRST remove scanning flag
							// do it here: beware, if restarting scan before
							// saving list, scan results are merged
							synchronized (ScanBT.scanLock) {
								// The flag is cleared and the lists are swapped under scanLock, so
								// a new scan cannot add to the list that is being saved.
								owner.discovering = false;

								MyLog.d("ScanBT", "END BT-scan event");
								
								// Must run before the swap: lost pods are those in the previous
								// scan that are missing from this one.
								to_notify = ScanBT.findUnconnected(ScanBT.lastScanPods, ScanBT.discoveredPods );
								
								// simpler then refreshing connection: swap list
								Map previousScan = ScanBT.lastScanPods;
		    			        ScanBT.lastScanPods = ScanBT.discoveredPods;
								ScanBT.listSwapped  = true;
																
								// The old list is reused as the next discovered list after being
								// cleared. performScan still replaces it with a new map.
								ScanBT.discoveredPods = previousScan;
								
								if (ScanBT.discoveredPods != null)
									ScanBT.discoveredPods.clear();
								
								if (SenseApi.simulatorMode) {
									// while in sync, simulate another found Event
									ScanBT.onDeviceFound(null);
								}
							}
							
					        	if (to_notify != null) {
					        		for (Iterator iter = to_notify.keySet()
											.iterator(); iter.hasNext();) {
					        			
								IpodUID id_p = (IpodUID) (iter.next());
								// A pod that is connected or connecting is not announced as lost.
								if (!id_p.isConnectedOrConnecting()) {
									PodConnectorBT conn = (PodConnectorBT) to_notify
											.get(id_p);
									if (conn.setFlag(false)) {
										// conn was discovered
										// terminate monitoring BT:
										MyLog.i("ScanBT",
														"lost " + id_p);
										
										// need construct new intent at each loop
										Intent serviceIntent = new Intent(
												"com.norlavio.senscore.ACTION_POD_SCAN_LOST");
										serviceIntent.putExtra(
												"POD_UID",
														id_p.toInt());
										MyLocalBroadcastManager.getInstance(ScanBT.appContext)
												.sendBroadcast(
														serviceIntent);

									}
									}
					        		}
								}
								
								// notify apps that scan finished:
								Intent serviceIntent = new Intent("com.norlavio.senscore.ACTION_POD_SCAN_LIST");
								// Sent after every scan end, even when no pod was lost.
								MyLocalBroadcastManager.getInstance(ScanBT.appContext).sendBroadcast(
										serviceIntent);
							}
						}
					}
	
		}
}
