/*
 * Holds the single shared location fix and the geocoding worker thread that updates it.
 * startWorker creates and starts the worker lazily, replacing one that has stopped. shutdown stops
 * the worker, clears the TrackingService state and resets the fix to stopped. describeStatus and
 * isOperational combine the worker flag, the TrackingService state and the fix's own status.
 */
package com.norlavio.senscore.util;

import com.norlavio.senscore.map.TrackingService;

public final class GpsController {
	
	static LocationFix location;
	
	public static GeocodingThread
	worker;
	
	// Init
	static {
		location = new LocationFix();
		worker = null;
	}
	
	public static final GeocodingThread getWorker(){
		return GpsController.startWorker();
	}
	
	public static final LocationFix getLocation(){
		return GpsController.location;
	}
	
    public static final LocationFix getLatestLocation(){
        return location;
    }
    
    /**
     * Returns an empty string when the worker and service are running but the fix is marked
     * stopped, because no branch matches that case.
     */
    public final static String describeStatus(){
    	String 
    	txt = "";
    	if(worker == null){
    		txt = "Gps not initialised";
    	} else{
    		if(!worker.running){
    			txt = "Gps is stopped";
    		} else{
    			GpsStatus
    			status = currentStatus();
    			if(status.isUnknown()){
    				txt = "Gps initialised but unable yet to provide informations";
    			} else if(status.isStopped()){
    				txt = "Gps is stopped";
    			} else if(location.status.isUnknown()){	
    				txt = "Gps: waiting for coordinates";
    			} else if(location.status.isRunning()){
    				txt = "Gps: is operational";
    			}
    		}
    	}
    	return txt;
    }

    /**
     * Any exception from TrackingService yields the shared UNKNOWN instance.
     */
    public final static GpsStatus currentStatus(){
    	GpsStatus
    	got;
    	try{
    		got = TrackingService.getInstance().getState();
    	}catch(Exception ex){
    		got = GpsStatus.UNKNOWN;
    	}
    	return got;
    }
    
    public final static boolean isOperational(){
        return (worker != null && worker.running && location != null)? location.status.isRunning() : false;
    }
    
    public static final GeocodingThread startWorker(){
    	// Thread.start() may be called only once per thread, so a stopped worker is replaced; the
    	// flag is set before start so that a second call does not start the new one again.
    	if(worker == null || !worker.running){
    		worker = new GeocodingThread();
    		worker.running = true;
    		worker.start();
    	}
    	return worker;
    }
    
    public final static void shutdown(){
    	if(worker != null && worker.running){
    		worker.running = false;
    		worker.interrupt();
    		worker.running = false;
    	}
    	TrackingService
    	.getInstance()
    	.clearState();
    	location.reset();
    	// reset leaves status untouched, so the existing status object is marked stopped in place.
    	location.status.markStopped();
    }
}
