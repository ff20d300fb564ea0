/*
 * Describes a pod as the core sees it: its identity (device and address parts, MAC8 in dotted and
 * byte forms, name, pod and server types), its connection state and PodConnector, and its sensors
 * with their last raw float values. It extends raw Comparable, so implementations define an
 * ordering among pods.
 */
package com.norlavio.senscore;

import com.norlavio.senscore.frame.Isensor2;
import com.norlavio.senscore.pod.PodConnector;

import java.util.Collection;
import java.util.Map;

/**
 * IpodUID
 * 
 * 
 */
public interface IpodUID extends Comparable {
	
	String get_dotted_MAC8();

	String get_pod_server_type();
	void set_pod_server_type(String pod_server_type);

	String get_pod_type();

	String get_source_part();

	 boolean is_local();

	String get_address_part();

	String get_device_address();

	 boolean isConnected();

	 boolean isConnectedOrConnecting();

	 boolean isAccessible();

	String get_name();

	void set_name(String pod_name);

	PodConnector get_connector();

	void set_connector(PodConnector connector);

	byte[] get_byte_array_MAC8();

	byte[] get_MAC8_byte_array_hexa();

	public boolean set_pod_type(String pod_type);

	int toInt();

	 boolean connect();

	 void disconnect();

	Collection get_sensor_list();

	Map get_map_sensor();

	Isensor2 get_sensor(String sensor_type_key);

	Map get_last_brute_float_values();

	// return the data to construct a local message
	com.norlavio.senscore.util.LocalMessage get_clone_last_brute_float_values();

	@Override
	String toString();

}
