package com.norlavio.senscore;

import java.util.Set;

/**
 * SenscoreApi to add new API to be loaded over the norlavio core computation
 */
public interface IsenseApi {

	/**
	 * exit from application
	 */
	void exit();

	/**
	 * 
	 * @return true: an exit was required from one POD or from user
	 */
	boolean is_exit_required();

	/**
	 * Takes the level as a float and returns an int; no range is set by this interface.
	 */
	int battery_level(float level);

	void set_running_release_mode(boolean runningReleaseMode);
	
	/**
	 *  enable log : save message in file
	 * @param activate : for activation
	 * @return if automatic log file is set, return its name
	 */
	String set_log_in_file(boolean activate);
	
	/**
	 * ask for a list of available pod
	 * 
	 * @return a set of available devices
	 */
	Set scan_pod_list();

	/**
	 * Returns a boolean, unlike stop_scanBT, so callers can tell whether the scan could start.
	 */
	boolean init_scanBT();
	
	void stop_scanBT();

	/**
	 * enable device discovery at regular interval
	 * @param period
	 */
	void set_period_scan(int period);

	/**
	 * disable dervice discovery at regular interval
	 * @return false if failed
	 */
	boolean stop_period_scan();

	/**
	 * enable to start dervice discovery period
	 * @return false if failed
	 */
	boolean start_period_scan();

	/**
	 * Start (true) or stop services
	 * 
	 * @return false if failed
	 */
	boolean start_stop_service(Class service_class, boolean start_it);

	/**
	 * enable all pod to retry cnx
	 * @param zero_off
	 * @return
	 */
	public int set_recnx_retry(int zero_off);

	/**
	 * Read counterpart of set_recnx_retry.
	 */
	int get_recnx_retry();

	/**
	 * 
	 * @param ms_tone_short_long
	 *            short: 0 to 10 (10: error value), long: 11 to 20 (20: main
	 *            frequency)
	 */
	void tone(int ms_tone_short_long);

	/**
	 * Get the identifier of a POD
	 * @param index
	 * @return pod object
	 */
	IpodUID get_pod(int index);

	/**
	 * @return true if bluetooth is enabled
	 */
	boolean is_BT_available();

	/**
	 * if the pod doesn't exist, create one
	 * 
	 * @param device_address
	 * @param address_type
	 * @param name
	 * @return the IpodUID of the corresponding device
	 */
	IpodUID get_or_create_pod(String device_address, String address_type, String name);

	
	/**
	 * get a track point from database at 'index' position, use the cursor position <br>
	 * SYNCHRO!!
	 * @param index (index start 1 : value <=0 to send cursor to its beginning)
	 * @return null if error occurs, or end of table reached
	 */
	com.norlavio.senscore.util.LocationFix get_point(int index);
	/**
	 * SYNCHRO!!
	 * get a Sensor frame at 'index'<br> index start 1 : value <=0 to send
	 * @param index
	 * @return null if error occurs or end of table reached
	 */
	com.norlavio.senscore.frame.SensorFrame get_frame(int index);

	/**
	 * get the next byte frame from database at 'index' position => the cursor
	 * index start 1 : value <=0 to send cursor to its beginning SYNCHRO!!
	 * @param index
	 * @return null if error occurs
	 */
	byte[] get_byte_brute_frame(int index);

	/**
	 * get the next special frame from database at 'index' position => the
	 * cursor index start 1 : value <=0 to send cursor to its beginning SYNCHRO!!
	 * @param index
	 * @return byte frame in string hexadecimal format, null if error occurs
	 */
	String get_string_brute_frame(int index);

	/**
	 * minimal control period of an unconnected pod
	 * @return
	 */
	long get_control_unconnected_period();
	
	/**
	 * @see #get_control_unconnected_period()
	 * @param minimal_ping_period
	 */
	long set_control_unconnected_period(long minimal_ping_period);
	
	/**
	 * minimal control period of a connected pod
	 * @return
	 */
	long get_control_cnx_period();
	
	/**
	 * @see #get_control_cnx_period()
	 * @param minimal_ping_period
	 */
	long set_control_cnx_period(long minimal_ping_period);
	
	/**
	 * return code
	 * @param source
	 * @return
	 */
	int src_type(String source);

}
