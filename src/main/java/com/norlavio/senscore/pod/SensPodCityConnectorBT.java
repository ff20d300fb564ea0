package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;

/**
 * City pod variant that also sets the clock and resets the pod on connect.
 */
public class SensPodCityConnectorBT extends SensPodConnectorBT {
	public SensPodCityConnectorBT(IpodUID uid) {
		super(uid);
	}

	@Override
	public final void onConnected(){
		super.onConnected();
		// The write queue hands each string to writeCommand, which appends the date and line end
		// to settime.
		writeString("settime");
		writeString("reset\n");
	}

}
