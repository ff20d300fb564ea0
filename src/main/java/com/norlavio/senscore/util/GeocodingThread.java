/*
 * Runs a background loop that takes location fixes from a bounded queue of 20 and keeps the shared
 * fix in GpsController up to date. A fix is reverse-geocoded with the Android Geocoder only when
 * the shared fix is not running, has no address, or lies more than 0.01 degrees away from the new
 * fix. Otherwise the new fix reuses the stored address. After a lookup, the fix is sent by local
 * broadcast unless its country and locality match the previous address. enqueue feeds the loop,
 * and GpsController starts and stops it through the running flag and an interrupt.
 */
package com.norlavio.senscore.util;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.norlavio.senscore.MyLocalBroadcastManager;
import com.norlavio.senscore.SenseApi;

import java.io.IOException;
import java.util.List;

public final class GeocodingThread
extends Thread{

	Geocoder
	geocoder;
	
	BoundedQueue
	queue = new BoundedQueue(20);
	
	Context
	context;
	
	LocationFix
	currentFix;
	
	boolean
	running;
	
	public GeocodingThread(){
		super();
		queue = new BoundedQueue(20);
		context = SenseApi.instance().getContext();
		running = false;
		geocoder = new Geocoder(context);
	}
	
	/**
	 * The fix travels as an index into the LocalMessage pool under the POD_MSG_INDEX extra, and
	 * LocalMessage.getFromPool resolves it. That slot is overwritten after 1000 later additions to
	 * the pool.
	 */
	private void broadcastUpdate(LocationFix fix){
	    final Intent 
	    fwd = new Intent("ACTION_GPS_PHONE_DATA_UPDATE");
	    final LocalMessage
	    msg = LocalMessage.obtain();
	    msg.payload = fix;
	    fwd.putExtra(
		LocalMessage.POD_MSG_INDEX, 
		LocalMessage.addToPool(msg));
	    MyLocalBroadcastManager.getInstance(context)
	    .sendBroadcast(fwd);
	}
	
	public final void enqueue(LocationFix location){
		queue.put(location);
	}
	
	@Override
	public final void run(){
		
		this.running = true;
		while(running){
			try{
				// Any exception from take ends the loop. running is checked again afterwards, so a
				// fix taken after a stop is dropped.
				currentFix = (LocationFix) queue.take();
				if(!running){
					break;
				}
			}catch(Exception ee){
				break;
			}
			boolean
			andSendBroadcastUpdate = false;
			LocationFix
			newFix = currentFix,
			holder = GpsController.location;
			// Geocode unless the last fix is running, has an address and lies close to the new one
			if(holder.status.isRunning()){
				if(!andSendBroadcastUpdate && holder.address == null){
					andSendBroadcastUpdate = true;
				}
				// For example, a stored latitude of 48.850 and a new one of 48.861 differ by
				// 0.011, which exceeds 0.01, so the new fix is geocoded.
				if(!andSendBroadcastUpdate &&  Math.abs(newFix.latitude.doubleValue() - holder.latitude.doubleValue()) > 0.01){
					andSendBroadcastUpdate = true;
				}
				if(!andSendBroadcastUpdate && Math.abs(newFix.longitude.doubleValue() - holder.longitude.doubleValue()) > 0.01){
					andSendBroadcastUpdate = true;
				}
			} else{
				andSendBroadcastUpdate = true;
			}
			if(andSendBroadcastUpdate){
				try{
					List<Address>
					addresses = geocoder.getFromLocation(
						newFix.latitude.doubleValue(), 
						newFix.longitude.doubleValue(), 
						2);
					// Only the first of up to two results is used.
					if(addresses != null && addresses.size() > 0){
						newFix.address = addresses.get(0);	
						newFix.countryName = newFix.address.getCountryName();
						newFix.locality = newFix.address.getLocality();
						if(holder.address == null && newFix.address == null){
							andSendBroadcastUpdate = false;
						} else{
							if(
								holder.address != null &&
								newFix.address != null &&
								TextUtils.equals(holder.address.getCountryName(), newFix.address.getCountryName()) &&
								TextUtils.equals(holder.address.getLocality(), newFix.address.getLocality())){
								andSendBroadcastUpdate = false;
							}
						}
					} else{
						// An empty result or an IOException clears the address but leaves the flag
						// set, so the fix is still broadcast without an address.
						newFix.address = null;
					}
				}catch(IOException ex){
					ex.printStackTrace();
					newFix.address = null;
				}
				if(andSendBroadcastUpdate){
					broadcastUpdate(newFix);
				}
			} else{
				// Not geocoded again: the fix keeps the address found for the previous one.
				newFix.address = holder.address;
				newFix.countryName = holder.countryName;
				newFix.locality = holder.locality;
			}
			// Fields are copied into the existing shared object rather than replacing it, so any
			// reference obtained from getLocation sees the update. The status object itself is
			// shared by reference.
			GpsController.location.latitude = newFix.latitude;
			GpsController.location.longitude = newFix.longitude;
			GpsController.location.address = newFix.address;
			GpsController.location.label = newFix.label;
			GpsController.location.status = newFix.status;
			GpsController.location.countryName = newFix.countryName;
			GpsController.location.locality = newFix.locality;
		}
		this.running = false;
	}
}
