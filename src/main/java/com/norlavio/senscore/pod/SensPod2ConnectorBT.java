/*
 * Talks to a second-generation pod over Bluetooth using binary frames. Outgoing commands get a
 * sequence byte, the device MAC, a length, a type and a CRC8, then are stuffed and wrapped in
 * start and end bytes. Incoming updates are parsed into Pod2Frame objects. On connect it sends a
 * status request (type 1) and a set-time command (type 2). A type-1 reply naming a different pod
 * type hands the device to the connector now mapped to the uid and closes this one.
 */
package com.norlavio.senscore.pod;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.PodManager;
import com.norlavio.senscore.bluetooth.ScanBT;
import com.norlavio.senscore.frame.Pod2Frame;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.podserver.RemoteServer;
import com.norlavio.senscore.util.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SensPod2ConnectorBT extends AsyncBTConnector {
	
	/**
	 * Holds the accepted message types as decimal strings so they compare with frame message
	 * types; -1 is also registered as the error key in resetState.
	 */
	static Set acceptedTypes;
	static  {
		acceptedTypes = new HashSet();
		acceptedTypes.add(String.valueOf(5));
		acceptedTypes.add(String.valueOf(6));
		acceptedTypes.add(String.valueOf(7));
		acceptedTypes.add(String.valueOf(8));

		acceptedTypes.add(String.valueOf(2));
		acceptedTypes.add(String.valueOf(1));
		acceptedTypes.add(String.valueOf(4));
		acceptedTypes.add(String.valueOf(3));
		acceptedTypes.add(String.valueOf(-1));
	}
	
	public SensPod2ConnectorBT(IpodUID uid) {
		super(uid);
		TAG = "SensPod2ConnectorBT_"+this.uid;
		// This terminator is the same end byte that buildFrame appends.
		lineTerminator = new byte[1];
		lineTerminator[0] = -88;
	}

	private String TAG;

	private boolean sequenced = true;
	@Override
	protected final SensorFrame parseFrame(byte[] frame, String sensor_epoch, String recv_epoch) {
		SensorFrame ret = null;
		// Frames shorter than 5 bytes give null, which handleMessage logs as unparsed.
		if (frame.length < 5) return ret;
		try {
			// The frame is returned whatever parseFrame reports, so handleMessage relies on
			// isComplete and isValid to reject bad ones.
			ret = new Pod2Frame(pod2Name, pod2Version);
			if (ret.parseFrame(frame, androidLinkName, getPodName(),
					getUid().get_address_part(), "SOURCE_IO_BT", sensor_epoch, recv_epoch, uid)) {
					if (ret.getType() == null){
						MyLog.i(TAG, "type is null ");
					}
			}
		} catch (Exception ex) {
			MyLog.e(TAG, ".parse_byte_frame: "+ex);
		}
		return ret;
	}

	@Override
	protected final void resetState() {
		super.resetState();
		// Sequence, accepted keys and error key are set after the base reset so they hold
		// afterwards.
		resetSequence();
		setAcceptedKeys(acceptedTypes);
		addErrorKey(String.valueOf(-1));
	}

	// layout: [0] sequence, [1..8] MAC8, [9] body length, [10] message type, body, CRC8
	private byte[] buildFrame(byte[] msgb, byte msgtype) {
		byte[] ret = null;
		msgb[10] = msgtype;
		// plen counts every byte after the type byte, CRC included: a 12-byte buffer gives 1, a
		// 24-byte buffer gives 13.
		int plen = msgb.length-11;
		// Above 254 the method returns null, so the length always fits in one byte.
		if (plen > 254) return ret;

		System.arraycopy(uid.get_MAC8_byte_array_hexa(), 0, msgb, 1, 8);
		msgb[9] = (byte)(plen&0xFF);

		// now use sequence BYTE
		if (sequenced){
			msgb[0] = (byte)nextSendSequence();
		} else {
			msgb[0] = 0;
		}
		// The CRC covers every earlier byte, sequence and MAC included, and is taken before
		// stuffing.
		msgb[msgb.length-1] = Utils.CRC8(msgb, 0, msgb.length-1);

		// stuffed content is framed by a start byte and the terminator
		byte[] simple = Utils.bitstuffA7(msgb);
		ret = new byte[simple.length+2];
		System.arraycopy(simple, 0, ret, 1, simple.length);
		ret[0] = -89;
		ret[ret.length-1] = -88;
		return ret;
	}

	@Override
	protected synchronized void processFrame(SensorFrame frame){
		String msgtype = frame.getMessageType();
		// Only type-5 frames reach the base processFrame; byte_to_unsign_int of 5 is 5, so the
		// check compares against "5".
		if (String.valueOf(Utils.byte_to_unsign_int((byte)5)).equals(msgtype)){
			super.processFrame(frame);
		}
	}

	@Override
	public final synchronized void handleMessage(final PodConnector pod, final Map values) {
        // intercept frame and act from there ...
        String msgtype = null;
        SensorFrame frame = null;
        Object intercept = null;
        // A raw update is parsed at most once; a frame already stored under the parsed key is
        // reused, and a new one is stored back there.
        intercept = values.get("KEY_DATA_TYPE_SENSOR_UPDATE");	
		if (intercept != null){
			frame = (SensorFrame)values.get("KEY_DATA_TYPE_PARSED_SENSOR_UPDATE");
	    	if (frame == null){
	    		String sensor_epoch = (String)values.get("KEY_DATA_TYPE_SENSOR_EPOCH");
	    		String recv_epoch = (String)values.get("KEY_DATA_TYPE_RECV_EPOCH");
	    		frame = parseFrame(intercept, sensor_epoch, recv_epoch);
	    		
	    		if (frame != null){
	    			values.put("KEY_DATA_TYPE_PARSED_SENSOR_UPDATE", frame);
	    		} else {
	    			MyLog.i(TAG, " bad or unsupported frame unparsed");
	    		}
	    	}
		}
		
		if ((frame != null) && 
			(frame.isComplete()) &&
			(frame.isValid())){
			// act from there
			msgtype = frame.getMessageType();
			int msgint = 0;
			// A non-numeric type leaves msgint at 0, so the frame is never taken as a type-1
			// reply.
			try {msgint = Integer.parseInt(msgtype);} catch (Exception ex){}
			// A type-1 reply reports the pod type. When that type changes, control passes to the
			// connector built for it, which the uid now holds, and this one closes.
			if (1 == msgint){
				String pod_type_name = frame.getField("pod_type");
				MyLog.i(TAG, "type of pod in frame is: "+pod_type_name);
				if (!pod_type_name.equals(uid.get_pod_server_type())){
					String old_pod_type = uid.get_pod_server_type();
					MyLog.i(TAG, "type changed: Pod type was: "+old_pod_type);
					uid.set_pod_server_type(pod_type_name);
					uid.set_pod_type("POD2");
					// The connector is fetched only after the uid's server type and pod type are
					// updated.
					final PodConnectorBT new_pod = (PodConnectorBT)PodManager.getConnector(uid, false);
					MyLog.i(TAG, "new class is:"+new_pod.getClass().getCanonicalName());
					MyLog.i(TAG, "curent class name is "+getClass().getCanonicalName());

					{ // the uid now holds new_pod, so it takes over even when its class is the same
						MyLog.i(TAG, "Current POD changes its TYPE NOW "+uid.get_dotted_MAC8());
						MyLog.i(TAG, "new TYPE is: "+pod_type_name);
						new_pod.setDevice(device);
						new_pod.setFlag(true);
						if (!ScanBT.replaceConnectorIfKnown(new_pod.getModel(), new_pod)) {
							MyLog.e(TAG, " Error re-mapping this pod");
						}
						// This connector disconnects and closes before the new one connects, with
						// a 100 ms pause between, and the message never reaches the base handler.
						disconnect(true);
						markClosed();
						try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
						MyLog.i(TAG, "Re connecting "+uid.get_dotted_MAC8());
						new_pod.connect();	
						return;
					}
				}
			} 
		}
		// All other messages go to the base handler, including type-1 replies whose type is
		// unchanged.
		super.handleMessage(pod, values);
    }
	
	@Override
	public final void onConnected(){
		super.onConnected();
		// notifyPod is called only when the remote server does not already list this pod as
		// active.
		if (!RemoteServer.getInstance().isPodActive(getUid())) {
			RemoteServer.getInstance().notifyPod(uid);
		}
        MyLog.i(TAG, "post now GET STATUS cmde");
		// 11 header bytes plus the CRC byte, with no body.
		byte[] msgb = new byte[12];
		msgb = buildFrame(msgb, (byte)1);
		writeBytesWithTag(msgb, String.valueOf(1));
		
		MyLog.i(TAG, "post now SET TIME cmde");
		// The date bytes are copied in from offset 11, leaving room for 12 of them before the CRC
		// at index 23.
		msgb = new byte[24];
		long now = System.currentTimeMillis();
		String epoch_date = Utils.atmotag_date(now);
		byte[] time_str = epoch_date.getBytes();
		System.arraycopy(time_str, 0, msgb, 11, time_str.length);
		
		msgb = buildFrame(msgb, (byte)2);
		writeBytesWithTag(msgb, String.valueOf(2));
		
	
	}

}
