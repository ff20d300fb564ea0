/*
 * Mutable three-state GPS status: -1 means unknown and is the initial value, 0 means stopped and 1
 * means operational. The mark methods set the state and return the previous value, so a caller can
 * detect a transition.
 */
package com.norlavio.senscore.util;

public final class GpsStatus{
    	
	    int
	    state;
	    
	    public final static GpsStatus
	    UNKNOWN = new GpsStatus();
	    
	    public GpsStatus(){
	        state = -1;
	    }
	    
	    private int exchangeState(int newState){
			final int old = state;
			this.state = newState;
			return old;
	    }
	    
	    public final int markStopped(){
			return exchangeState(0);
	    }
	    
	    public final int markOperational(){
			return exchangeState(1);
	    }
	    
	    public final int getState(){
			return state;
	    }
	    
	    public final boolean isUnknown(){
			return -1 == state; 
	    }
	    
	    public final boolean isStopped(){
			return state == 0; 
	    }
	    
	    public final boolean isRunning(){
			return 1 == state; 
	    }
}
