package com.norlavio.senscore.podserver;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.pod.PodConnector;

/** Handler for POD type "SensorTag". Uses the {@link PodServerTypeSensDots} logic unchanged.
 */
public final class PodServerTypeSensorTag extends PodServerTypeSensDots {

	/**
	 * Same behaviour as the parent class; it is a separate type only so the type check can pick it
	 * out.
	 */
	public PodServerTypeSensorTag(String _name, IpodUID _uid, PodConnector _connector) {
		super(_name, _uid, _connector);
	}

}
