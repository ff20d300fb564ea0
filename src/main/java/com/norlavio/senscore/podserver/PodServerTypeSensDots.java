package com.norlavio.senscore.podserver;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.DeviceDataFormat;
import com.norlavio.senscore.pod.PodConnector;
import com.norlavio.senscore.pod.PodInfo;
import com.norlavio.senscore.util.LocalMessage;
import com.norlavio.senscore.util.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** PodServer type "Sens Dots"
 * builds INFO and DATA frames for a pod and posts them to the remote server.
 * specific formatting rules are located in subclass {@link PodServerTypeAtmoTag}
 */
public class PodServerTypeSensDots extends AbstractPodTask implements Availability {
	/**
	 * Resolved from the pod name by setName; its config supplies the frame encoder and the
	 * "last_version" value.
	 */
	protected PodInfo podServerType;
	/**
	 * Zero means no INFO has been sent yet; onFrame sends one only while this is zero.
	 */
	protected long infoSentTime = 0;
	protected boolean active = false;
	protected long lastDataTime = 0;
	/**
	 * Time of the last accepted frame, used as the DATA frame date and as the next
	 * getSensorValuesSince cutoff.
	 */
	protected long lastFrameTime;
	protected DeviceDataFormat frameEncoder;
	/**
	 * Incremented for every DATA frame built; reset to zero each time an INFO frame is sent.
	 */
	private int messageCounter;
	/**
	 * Pod address as bytes, placed at the start of every INFO payload and passed to the encoder
	 * for DATA frames.
	 */
	private byte[] macBytes;
	DataSenderThread dataSender;
	InfoResendThread infoThread;
	/**
	 * Three 0xFF bytes filling the reserved slot of the INFO payload.
	 */
	final static byte[] padding = { (byte)0xff, (byte)0xff, (byte)0xff };

	public PodServerTypeSensDots(String _name, IpodUID _uid, PodConnector _connector) {
		super(_name, _uid, _connector);
		// The address part is rewritten with ':' separators and then parsed back as hex pairs.
		macBytes = Utils.hexaStringListToByteArray(Utils.mac8_to_mac8_with_sep(_uid.get_address_part()), ":");
		lastFrameTime = 0;
	}
	
	/** Handles a single frame received from the pod. */
	private boolean handleFrame(SensorFrame frame) {
		boolean result = false;
		if (frameEncoder == null) {
			// get the frame encoder of the pod type for converting frames to blocks
			frameEncoder = podServerType.getConfig();
		}
		if (frameEncoder != null) {
			int intType;
			String strType = frame.getTypeCode();
			try {
				// A type code that is not a number is treated as handled, so nothing is sent.
				intType = Integer.parseInt(strType);
			} catch (Exception e) {
				return true;
			}
			// Type 7 is matched by this branch, so the else-if below on 7 is never reached.
			if (7 == intType) {
				// nothing to send for this type
				result = true;
			} else if (7 == intType) {
				// ignored here
				result = true;
			} else if (5 == intType) {
				// move to BLOCK format
				byte[] blocks = frameEncoder.buildFrame(frame, macBytes, Utils.toByteArray(messageCounter++));
				if (blocks != null) {
					// apply protocol framing
					byte[] subFrame = Utils.bitstuffA7(blocks);
					byte[] tosend = new byte[subFrame.length+2];
					tosend[0] = (byte) 0xA7;
					System.arraycopy(subFrame, 0, tosend, 1, subFrame.length);
					tosend[tosend.length-1] = (byte) 0xA8;
					result = sendToServer(tosend);
				}
			} else {
				// data type not handled by this handler
				result = true;
			}
		}
		return result;
	}

	
	/** Builds an INFO message (A7 A7 data A8) */
	private byte[] buildInfoFrame() {
		try {
			// 2 bytes version followed by 4 bytes pod serial number
			byte serial[] = new byte[6];
			for(int i=0;i<serial.length;i++) {
				serial[i] = 0;
			}
			// The name must be decimal; a non-number ends up in the outer catch and returns null.
			// Only the low 4 bytes go in, big-endian, at serial[2..5].
			long value = Long.parseLong(name);
			for(int i=0;i<4;i++) {
				serial[serial.length-1-i] = (byte) (0xFF & value);
				value >>= 8;
			}
			String verbuf = podServerType.getConfigValue("last_version");
			if(verbuf != null) {
				try {
					// The version fills serial[0..1], big-endian. A bad value is logged and leaves
					// those bytes at zero.
					value = Integer.parseInt(verbuf);
					for(int i=0;i<2;i++) {
						serial[serial.length-1-4-i] = (byte) (0xFF & value);
						value >>= 8;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// MAC address, serial, battery level (x10), 3 reserved bytes, CRC16
			byte[] sub = new byte[macBytes.length + serial.length + padding.length + 1 + 2];
			System.arraycopy(macBytes, 0, sub, 0, macBytes.length);
			System.arraycopy(serial, 0, sub, macBytes.length, serial.length);
			byte batt = 0;
			try {
				// The reading times ten is cast to a byte, so 3.7 is sent as 37. If the reading
				// fails, 0 is sent.
				batt = (byte) (connector.getSensorFloat("batt") * 10);
			} catch (Exception e) {
			}
			sub[macBytes.length + serial.length] = batt;
			System.arraycopy(padding, 0, sub, macBytes.length + serial.length + 1, padding.length);
			// The CRC runs over the whole buffer while its last two bytes are still zero, then
			// goes in high byte first.
			short crc = Utils.CRC16(sub, 0, sub.length);
			sub[macBytes.length + serial.length + 1 + 3] = (byte) ((crc & 0xFF00) >>> 8);
			sub[macBytes.length + serial.length + 1 + 3 + 1] = (byte) (crc & 0x00FF);

			// bit stuff + protocol framing
			byte[] subFrame = Utils.bitstuffA7(sub);
			// INFO starts with two 0xA7 markers, while DATA starts with one, so the two frame
			// kinds can be told apart.
			byte[] info = new byte[subFrame.length + 3];
			info[0] = (byte) 0xA7;
			info[1] = (byte) 0xA7;
			System.arraycopy(subFrame, 0, info, 2, subFrame.length);
			info[info.length-1] = (byte) 0xA8;
			// return message
			return info;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected final static int DEVICE_INFO_DELAY = 10 * 60 * 1000;
	
	/**
	 * Zero turns the pod inactive. Any other value turns it active and starts the resend thread
	 * once. The value is stored as infoSentTime in both cases.
	 */
	public final synchronized void setInfoInterval(long d) {
		if (0 == d) {
			active = false;
		} else {
			if (!active) {
				if (null == infoThread) {
					infoThread = new InfoResendThread(this);
					infoThread.start();
				}
			}
			active = true;
		}
		infoSentTime = d;
	}



	@Override
	public synchronized void onFrame(IpodUID uid, SensorFrame frame) {
		if (frame != null) {
			MyLog.d("PodServerTypeSensDots", "received frame type: " + frame.getTypeName());
		}
		// With no network, frames are dropped and not queued.
		if (!NetworkStatus.getInstance().isNetworkAvailable())
			return;
		if (!active) {
			// is not active. then make it active by sending INFO meta data
			if (0 == infoSentTime) { // if it is not in progress... 
				sendInfoFrame();
			}
		}
		if (active && frame != null) {
			
			if (frame.getTypeName().equalsIgnoreCase("batt")) {
				// do not actively react to the sending of the battery sensor value
				return;
			}
			
			if (null == dataSender) {
				dataSender = new DataSenderThread(this);
				dataSender.start();
				// The sender thread only takes from its queue after a wake request.
				dataSender.requestWake();
			}
			lastFrameTime = System.currentTimeMillis();

			// ## handle the frame depending on the pod type
			String podType = this.uid.get_pod_type();
			// POD2 pods encode each frame on its own. Other pods build from all values collected
			// since the last DATA frame.
			if (null != podType && podType.contains("POD2")) {
				// POD2
				handleFrame(frame);
				return;
			} else {
				String receivedType = frame.getTypeName(); 
				if (frameEncoder == null) {
					// get the frame encoder of the pod type for converting frames to blocks
					frameEncoder = podServerType.getConfig();
				}
				if (frameEncoder != null) {
					MyLog.d("PodServerTypeSensDots", "last DATA frame sent time: " + lastDataTime);
					Map all = connector.getSensorValuesSince(lastDataTime);
					MyLog.d("PodServerTypeSensDots", " frames receieved up to now (from last ) " + all.keySet().toString());

					// build only once the trigger sensor (if any) is present in the bag
					String key = connector.getMaxFreqKey();
					// With no trigger key, every frame builds a DATA frame. Otherwise a DATA frame
					// is built only once the most frequent sensor shows up, so one frame carries a
					// full set.
					boolean gotTriggerSensor = (null != key && all.containsKey(key)) || (null == key);
					{
						StringBuffer sb = new StringBuffer();
						sb.append(" trigger key = ");
						sb.append(key);
						if (gotTriggerSensor) {
							MyLog.d("PodServerTypeSensDots", "build DATA for " + sb.toString());
							byte[] blocks = buildDataFrame(all, Utils.iso_date_to_DATA_frame_date(Utils.iso_date(lastFrameTime)));
							// The cutoff moves forward even when the build returns null.
							lastDataTime = lastFrameTime;
							if (blocks != null) {
								sendToServer(blocks);
							}
						} else {
							sb.append(", rcv= ");
							sb.append(receivedType);
							MyLog.d("PodServerTypeSensDots", "DO NOT build DATA for " + sb.toString());
						}
					}
				}
			}
		}
	}
	
	
/** Posts a message to the server. Returns false if it could not be prepared or queued. */
	final boolean sendToServer(byte[] data) {
		// prepare the message for the server
		LocalMessage piggy = LocalMessage.obtain();
		piggy.action = uid.get_address_part();
		// text payload: hexa text
		try {
			piggy.json = 
				new JSONObject().
					put("action", "sendData").
					put("frame", Utils.url_hexa(data)).
					put("senspod", piggy.action);
		} catch (JSONException e) {
			e.printStackTrace();
			MyLog.e("PodServerTypeSensDots", "send_DATA_frame(): " + e.toString());
			return false;
		}
		MyLog.d("PodServerTypeSensDots", "send msg (DATA frame) to server: " + piggy.json);
		MyLog.i("PodServerTypeSensDots", "send msg (DATA frame) to server: " + Utils.display_hexa(data));
		piggy.text = RemoteServer.getInstance().getServerAddress();
		return  RemoteServer.getInstance().sendRequest(piggy);
	}

	/** Builds a DATA message with the specified date time.<br/>
	 * Only sensor values retrieved from the map are included, thus synchronizing to the data
	 * snapshot that was checked by the caller when calling {@link PodConnector#getSensorValuesSince(long)}.
	 * @param all data bag as obtained from {@link PodConnector#getSensorValuesSince(long)}
	 * @param timeBytes compressed byte date time as returned by {@link Utils#iso_date_to_DATA_frame_date(String)}
	 * @return the complete packet frame ready to send to the server, framed by A7 ... A8.
	 */
	final byte[] buildDataFrame(Map all, byte[] timeBytes) {
		// An empty date is only logged; the frame is still built.
		if (timeBytes == null || timeBytes.length == 0) {
			MyLog.e("PodServerTypeSensDots", " DATE TIME ERROR");
		}
		// Extract the data values
		byte[] subFrame = frameEncoder.buildFrameFromValues(all, macBytes, Utils.toByteArray(messageCounter++), timeBytes);
		subFrame = Utils.bitstuffA7(subFrame);
		byte[] blocks = new byte[subFrame.length + 2];
		blocks[0] = (byte) 0xA7;
		System.arraycopy(subFrame, 0, blocks, 1, subFrame.length);
		blocks[blocks.length-1] = (byte) 0xA8;
		return blocks;
	}

	/** Builds the INFO message and posts it to the server. */
	final synchronized void sendInfoFrame() {
		MyLog.i("PodServerTypeSensDots", ".build_and_send_INFO_frame");
		messageCounter = 0;
		byte[] frame2send = buildInfoFrame();
		// prepare the message for the server
		LocalMessage piggy = LocalMessage.obtain();
		piggy.action = uid.get_address_part();
		try {
			piggy.json = 
				new JSONObject().
					put("action", "sendInfo").
					put("frame", Utils.url_hexa(frame2send)).
					put("senspod", piggy.action);
		} catch (JSONException e1) {
			MyLog.e("PodServerTypeSensDots", ".build_and_send_INFO_frame(): " + e1.toString());
			e1.printStackTrace();
		}
		// A nonzero value here stops onFrame from sending INFO again.
		infoSentTime = System.currentTimeMillis();
		piggy.text = RemoteServer.getInstance().getServerAddress();
		RemoteServer.getInstance().sendRequest(piggy);
	}

	/**
	 * Zero deactivates the pod. Otherwise dataSender must already exist, since it is created in
	 * onFrame.
	 */
	public final synchronized void wakeDataSender(long d) {
		if (0 == d) {
			active = false;
		} else {
			// this will wake the dataSender for sending new values
			dataSender.requestWake();
		}
	}
	
	@Override
	public final void setName(String _name) {
		name = _name;
		// The pod-type config is looked up again whenever the name changes.
		podServerType = PodInfo.getPod(_name);
	}

	@Override
	public final synchronized boolean isAvailable() {
		return active;
	}
}
