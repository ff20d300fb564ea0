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
		// Writing settime through writeString skips writeCommand, so no date is appended here.
		writeString("settime");
		writeString("reset\n");
	}

}
