package com.norlavio.senscore.podserver;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.frame.SensorFrame;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.PodConnector;
import com.norlavio.senscore.util.Utils;

import java.util.HashMap;
import java.util.Map;

/** Specific handler for the AtmoTag pod.
 * It posts a DATA message for each received frame of type code 6.
 * Other frames like the battery level are ignored.
 */
public final class PodServerTypeAtmoTag extends PodServerTypeSensDots {

	public PodServerTypeAtmoTag(String _name, IpodUID _uid, PodConnector _connector) {
		super(_name, _uid, _connector);
	}

	@Override
	public final synchronized void onFrame(IpodUID uid, SensorFrame frame) {
		if (frame != null) {
			MyLog.d("PodServerTypeSensDotsAtmoTag", "received frame type: " + frame.getTypeName());
		}
		if (!NetworkStatus.getInstance().isNetworkAvailable())
			return;
		if (!active) {
			// is not active. then make it active by sending INFO meta data
			if (0 == infoSentTime) { // if it is not in progress... 
				sendInfoFrame();
			}
		}
		if (active && frame != null) {
			// react only on frames of type code 6
			try {
				int x = Integer.parseInt(frame.getTypeCode());
				// Only type code 6 frames produce DATA. All others, and any exception, are
				// silently ignored.
				if (x == 6) {
					lastFrameTime = System.currentTimeMillis();
					if (frameEncoder == null) {
						// get the frame encoder of the pod type for converting frames to blocks
						frameEncoder = podServerType.getConfig();
					}
					if (frameEncoder != null) {
						HashMap values = new HashMap();
						HashMap types = new HashMap();
						// The values are taken from this frame alone, so each DATA frame matches
						// one received frame and carries that frame's own timestamp.
						PodConnector.storeFrameValues(uid, frame, values, types, frame.getTimestamp());
						Map all = PodConnector.sensorValuesSince(values, 0L);
						byte[] blocks = buildDataFrame(all, Utils.iso_date_to_DATA_frame_date(frame.getEpoch()));
						lastDataTime = lastFrameTime;
						if (blocks != null) {
							sendToServer(blocks);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	
}
