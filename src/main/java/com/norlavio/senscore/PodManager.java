/*
 * Builds and caches the connector used to talk to a pod, chosen from the pod's source: Bluetooth
 * pods get one of several BT connector classes, server pods get an IP connector, and any other
 * source gets a void connector. Each choice is stored on the IpodUID through set_connector. By
 * default, an existing connector from PodConnector.getConnector is returned instead of building a
 * new one. Both getConnector overloads are synchronized on the class, so connector creation is
 * serialized. The singleton itself only keeps the Context that SenseApi hands to setContext.
 */
package com.norlavio.senscore;

import android.content.Context;

import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.AtmoPodConnectorBT;
import com.norlavio.senscore.pod.AtmoTrackConnectorBT;
import com.norlavio.senscore.pod.DeviceDataFormat;
import com.norlavio.senscore.pod.DylosPodConnectorBT;
import com.norlavio.senscore.pod.EcoPmPodConnectorBT;
import com.norlavio.senscore.pod.IntelPodConnectorBT;
import com.norlavio.senscore.pod.PodConnector;
import com.norlavio.senscore.pod.PodConnectorBT;
import com.norlavio.senscore.pod.PodConnectorIP;
import com.norlavio.senscore.pod.PodConnectorVoid;
import com.norlavio.senscore.pod.SensPod2ConnectorBT;
import com.norlavio.senscore.pod.SensPodCityConnectorBT;

public final class PodManager {
	
	private static PodManager instance = new PodManager();
	
	protected Context context = null;
	
	private PodManager() {
	}
	
	public final boolean setContext( Context context) {
		this.context = context;
		return true;
	}
	
	public static PodManager getInstance() {
        return instance;
    }

	/**
	 * Both overloads lock the PodManager class, so this nested call re-enters the lock it already
	 * holds.
	 */
	public synchronized static PodConnector getConnector ( IpodUID pod_uid) {
        return getConnector( pod_uid, true);
	}

    /**
     * By default an existing connector for the pod is reused; with reuseExisting false, a new
     * connector is always built and attached.
     */
    public synchronized static PodConnector getConnector ( IpodUID pod_uid, boolean reuseExisting) {
        // Any exception in the steps below is caught at the end, logged, and turned into a null
        // result.
        PodConnector connector = null;
        try {
            if ( reuseExisting) {
                connector = PodConnector.getConnector(pod_uid);
                if ( connector != null) {
                    return connector;
                }
            }

            // The source part picks the branch: the exact Bluetooth tag, the exact server tag, or
            // anything else (null included), which gets the void connector.
            String src = pod_uid.get_source_part();
            if ("SOURCE_IO_BT".equals(src)) {
                // For Bluetooth pods, a known server type takes priority over both the pod type
                // and the name.
                String pod_server_type = pod_uid.get_pod_server_type();
                if (pod_server_type != null) {
                    // parseInt throws on a non-numeric type; the catch below then returns null.
                    int serverType = Integer.parseInt(pod_server_type);
                    switch (serverType) {
                        case 1:
                            pod_uid.set_connector( new SensPodCityConnectorBT(pod_uid) );
                            break;
                        case 14:
                            pod_uid.set_connector( new IntelPodConnectorBT(pod_uid) );
                            break;
                        case 13:
                            pod_uid.set_connector( new AtmoPodConnectorBT(pod_uid) );
                            break;
                        case 15:
                            // With the template format on, type 15 is rewritten to 16 on the uid
                            // itself, so later lookups see type 16 and get the same connector
                            // class as case 16.
                            if ( DeviceDataFormat.useTemplate) {
                                pod_uid.set_pod_server_type("16");
                                pod_uid.set_connector(new AtmoTrackConnectorBT(pod_uid));
                            }
                            else {
                                pod_uid.set_connector(new EcoPmPodConnectorBT(pod_uid));
                            }
                            break;
                        case 16:
                            pod_uid.set_connector( new AtmoTrackConnectorBT(pod_uid) );
                            break;
                        case 11:
                            pod_uid.set_connector( new DylosPodConnectorBT(pod_uid) );
                            break;
                        default: // Default is SensPod2
                            pod_uid.set_connector( new SensPod2ConnectorBT(pod_uid) );
                            break;
                    }
                    // Each case stores its connector on the uid first, and the result is read back
                    // from there.
                    connector = pod_uid.get_connector();
                }
                else {
                    // Without a server type, the pod type is checked against four exact strings; a
                    // match returns its connector at once.
                    String pod_type = pod_uid.get_pod_type();
                    if ( pod_type != null) {
                        if ( pod_type.equals("SENSPOD")) {
                            pod_uid.set_connector( new SensPodCityConnectorBT(pod_uid) );
                            return pod_uid.get_connector();
                        }
                        if ( pod_type.equals("DYLOS")) {
                            pod_uid.set_connector( new DylosPodConnectorBT(pod_uid) );
                            return pod_uid.get_connector();
                        }
                        if ( pod_type.equals("NEFELINA")) {
                            pod_uid.set_connector( new IntelPodConnectorBT(pod_uid) );
                            return pod_uid.get_connector();
                        }
                        if ( pod_type.equals("ATMOTAG")) {
                            pod_uid.set_connector( new AtmoPodConnectorBT(pod_uid) );
                            return pod_uid.get_connector();
                        }
                    }
                    String pod_name = pod_uid.get_name();
                    // An existing Bluetooth connector for the uid is kept as it is; a connector is
                    // chosen from the name only when none exists.
                    connector = PodConnectorBT.getBtConnector( pod_uid);
                    if ( connector == null ) {
                        if (pod_name == null) { // by default...
                            pod_uid.set_connector( new SensPod2ConnectorBT(pod_uid) );
                            connector = pod_uid.get_connector();
                        }
                        else {
                            // Name matching is case-insensitive and checked in order SENSPOD, then
                            // FIREFLY, then INTEL, then ATMO, so a name containing both NORLAVIO
                            // and ATMO picks the Intel connector.
                            pod_name = pod_name.toUpperCase();
                            // For example, a name "pm10-kit" becomes "PM10-KIT", sets atSenspod,
                            // and gets the same connector class as server type 1.
                            boolean atSenspod = pod_name.contains("SENSPOD") || pod_name.contains("PM10") || pod_name.contains("PMV2") || pod_name.contains("APPLE");
                            boolean atFirefly = pod_name.contains( "FIREFLY") | pod_name.contains( "DYLOS");
                            boolean atIntel = pod_name.contains( "BLUERADIOS") | pod_name.contains( "INTEL") | pod_name.contains( "NSENSE") | pod_name.contains( "NORLAVIO") ;
                            boolean atAtmoTag = pod_name.contains( "ATMO") ;
                           if ( atSenspod) {
                                connector = new SensPodCityConnectorBT(pod_uid);

                            }  
                            else if ( atFirefly) {
                                connector = new DylosPodConnectorBT(pod_uid);
                           }
                            else if ( atIntel) {
                                connector = new IntelPodConnectorBT(pod_uid);
                            }
                            else if ( atAtmoTag) {
                                connector = new AtmoPodConnectorBT(pod_uid);
                            }
                            else { // by default...
                                connector = new SensPod2ConnectorBT(pod_uid);
                            }
                            // Unlike the branches above, the name-chosen connector is stored on
                            // the uid only after the choice is made.
                            pod_uid.set_connector(connector);
                        }
                    }
                }
            }
            else if ("SOURCE_IO_SERVER".equals(src)) {
                // Server sources get an IP connector regardless of their type or name.
                pod_uid.set_connector( new PodConnectorIP(pod_uid) );
                connector = pod_uid.get_connector();
            }
            else  {
                pod_uid.set_connector( new PodConnectorVoid(pod_uid) );
                connector = pod_uid.get_connector();
            }
        }
        catch (Exception ex) {
            // Both a stack trace and a log line are written, but the caller sees only null.
            ex.printStackTrace();
				MyLog.e("PodManager", ex.toString());
				connector = null;
		}
		return connector;
	}

	/**
	 * String.valueOf turns a null s1 into the text "null"; join("a", "b") gives "ab", with no
	 * separator.
	 */
	public static String join( String s1, String s2) {
		return new StringBuilder(String.valueOf(s1)).append(s2).toString();
	}

	/**
	 * Only s2 and s3 are separated by an underscore: join("a", "b", "c") gives "ab_c".
	 */
	public static String join( String s1, String s2, String s3) {
		return new StringBuilder(String.valueOf(s1)).append(s2).append("_").append(s3).toString();
	}
	
	/**
	 * Both lists come from static state in the connector classes; PodManager keeps no registry of
	 * its own.
	 */
	public static PodConnector[] getAllConnectors() {
		return PodConnectorBT.getAllConnectors();
	}
	public static IpodUID[] getConnectedUids() {
		return PodConnector.getConnectedUids();
	}


}
