/*
 * Talks to a text-based city pod over Bluetooth. Received bytes are decoded as text and parsed
 * into SensLinkFrame objects. Outgoing commands pass through writeCommand, which records LIST and
 * GET requests and appends the synced date to settime. Events and status are sent as a PUT header
 * line, then the text line by line, then an empty line. handleData reports whether a string is
 * exactly one of the command words.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.TimeSync;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.frame.SensLinkFrame;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.util.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SensPodConnectorBT extends PodConnectorBT {
	
	/**
	 * Shared by all instances; each constructor adds the same words again, and the set drops
	 * duplicates.
	 */
	protected static Set commands = new HashSet();
	private final String banner = "V. SensPod 0.1 - ";
	protected String lastCommand;
	static float[] batteryVoltages = new float[] {3.61F, 3.65F, 3.70F, 3.75F, 3.80F, 3.90F};

	@Override
	protected final SensorFrame parseFrame(Object data, String sensor_epoch, String recv_epoch) {
		while (data.getClass().isInstance(String.class));
		return parseFrame((byte[])data, sensor_epoch, recv_epoch);
	}
	
	protected SensorFrame parseFrame(byte[] frame, String sensor_epoch, String recv_epoch) {
		SensorFrame ret = null;
		if (frame.length < 5) return ret;
		try {
			String msg = new String(frame);
			
			// The link name is reread from configuration on every parse, with the current value
			// passed as the default.
			androidLinkName = Configuration.instance().getString(
					"PREFS_KEY_STR_SENSLINK_ID", androidLinkName);

			ret = new SensLinkFrame(cityPodName, cityPodVersion);
			if (ret.parseText(msg, androidLinkName, getPodName(), 
					getUid().get_address_part(), "SOURCE_IO_BT", sensor_epoch, recv_epoch)) {
				if (ret.getType() == null){
					MyLog.e(TAG, "type is null ");
				}
			}
		} catch (Exception ex) {
			MyLog.e(TAG, ".dsptch evt: "+ex);
		}
		return ret;
	}

	@Override
	protected void resetState() {
		super.resetState();
		lastCommand = null;
	}

	public SensPodConnectorBT(IpodUID uid) {
		super(uid);
		// pod command set
		commands.add("settime");
		commands.add("suspend");
		commands.add("LIST");
		commands.add("GET ");
		commands.add("reset");
		commands.add("write");
		commands.add("reboot");
		commands.add("shutdown");
		commands.add("PUT");
		commands.add("DEL");
		commands.add("setecho");
	}
	

	private String TAG = "SensPodConnectorBT";

	@Override
	public void handleMessage(final PodConnector pod, final Map values) {
		super.handleMessage(pod, values);
	}
	
	@Override
	public final void onEvent(String subject, String text) {
		// send an event to the city pod ...
		String[] arr = text.split("\n");
		// The PUT header carries the text length plus one: for "a\nb" it is 4.
		int len = text.length();
		int nb = arr.length;
		writeString("PUT "+(len+1)+" - "+subject+"\n");
		for (int i = 0; i < nb; i++){
			writeString(arr[i]+"\n");
		}
		writeString("\n");
	}

	@Override
	public final void onStatus(String text) {
		onEvent("sens.cfg", text);
	}

	@Override
	public final boolean handleData(String data) {
		// Only exact matches count: "GET " matches, but "GET x" does not.
		return commands.contains(data);
	}

	@Override
	public void onConnected(){
		super.onConnected();
	}

	@Override
	protected final void markClosed() {
		closed = true;
		super.markClosed();
	}
	
	@Override
	public final void writeCommand(String data){
		// Clearing first means any command other than LIST or GET leaves lastCommand null.
		lastCommand = null;
		if (data.startsWith("LIST\n")) {
			lastCommand = "LIST\n";
		} else if (data.startsWith("GET ")) {
			lastCommand = "GET ";
		}
		// Any command containing settime, not just the exact word, gets the synced date and a
		// newline appended.
		if (data.contains("settime")){
			data += Utils.senspod_date(TimeSync.getSyncedTime())+ "\n";
		}

		super.writeCommand(data);
	}


}
