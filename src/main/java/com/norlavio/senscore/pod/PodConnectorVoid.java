/*
 * A connector with no transport: connect always returns false, disconnect and handleMessage do
 * nothing, handleData returns false and parseFrame returns null. Each instance still registers
 * itself in a static map keyed by uid under a lock.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.SensorFrame;

import java.util.HashMap;
import java.util.Map;

public class PodConnectorVoid extends PodConnector 
{
	// each PodConnectorVoid is entered in 'voidConnectors' to be retrievable when needed
	private static Map voidConnectors = new HashMap();
	// lock to do it properly
	private static Object lock = new Object();

	public PodConnectorVoid(IpodUID uid)
	{
		super(uid);

		synchronized(PodConnectorVoid.lock) 
		{ 
			// put replaces any earlier entry stored under an equal uid.
			PodConnectorVoid.voidConnectors.put(this.uid,this); 
		}
	}

	@Override
	protected final SensorFrame parseFrame(Object unparsedFrame, String sensorEpoch, String uniformEpoch)
	{
		return null;
	}

	@Override
	public final void handleMessage(PodConnector aSource, Map aMessage)
	{
	}

	@Override
	public final boolean handleData(String data)
	{
		return false;
	}


	@Override
	public final boolean connect()
	{
		return false;
	}

	@Override
	public final void disconnect()
	{
	}
}
