package com.norlavio.senscore.podserver;

/**
 * Contract for a component reporting whether it can be used now.
 */
public interface Availability {
	
	public abstract boolean isAvailable();
	
}
