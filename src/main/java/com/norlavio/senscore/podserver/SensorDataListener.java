package com.norlavio.senscore.podserver;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.SensorFrame;

/**
 * Callback that receives each sensor frame together with the identifier of the pod it came from.
 */
public interface SensorDataListener {
	
	public void onFrame(IpodUID puid, SensorFrame frame);
	
}
