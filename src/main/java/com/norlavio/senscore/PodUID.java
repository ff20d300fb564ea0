/*
 * Gives each pod one shared identity object, keyed by its hex address plus a source string; the
 * static getOrCreate, getOrCreateNamed and findPod methods return an already registered object
 * before building a new one. Built objects are stored in the static podsByHash table under the
 * hashCode of that address-plus-source label. The constructor derives several forms of the
 * address: the text, its character bytes, an 8-byte numeric form and a dotted form. Most instance
 * methods forward to a PodConnector that get_connector fetches from PodManager on first use, and
 * turn any exception into null or false.
 */
package com.norlavio.senscore;

import android.util.SparseArray;

import com.norlavio.senscore.frame.Isensor2;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.PodConnector;
import com.norlavio.senscore.util.LocalMessage;
import com.norlavio.senscore.util.Utils;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

public final class PodUID
  implements IpodUID
{
  /**
   * Keyed by the int hash of address plus source, not by the label itself, so two labels with
   * equal hashCode share one slot and findByHash returns whichever pod was stored there first.
   */
  protected static SparseArray podsByHash = new SparseArray(100);
  private String address;
  private String label;
  private byte[] macBytes;
  private byte[] mac8Bytes;
  private BigInteger macValue;
  private String source;
  private String dottedMac8;
  private PodConnector connector;
  private int hash;
  private String name;
  private String podType;
  private String podServerType;  
  
  private PodUID(String mac, String sourceName, String podName) throws Exception
  {
    try
    {

      // A null source becomes the same default that getOrCreate uses, so the hash computed there
      // matches the one computed here.
      if (sourceName == null) {
      this.source = "SOURCE_IO_VOID";
       } else {      
      this.source = sourceName;
      }
      
      this.address = mac;
      this.macBytes = mac.getBytes();
      
      //HEX digits are '0'..'9' 'A'..'F'
      this.macValue = new BigInteger(mac, 16);

      // toByteArray prepends a zero sign byte when the top bit is set, e.g. "80000000000000FF"
      // yields 9 bytes; the copy below keeps the low 8. A shorter value, e.g. "000C...", gets its
      // leading zero bytes back.
      this.mac8Bytes = this.macValue.toByteArray(); // number of mac8 bytes is fixed to 8 bytes
      if (this.mac8Bytes.length > 8){
    	  byte[] tmp = new byte[8];   // if there are 9 numbers
    	  System.arraycopy(this.mac8Bytes, 1, tmp, 0,8);  // we strip the first leading zero and move the 8 remaining
    	  this.mac8Bytes = tmp;
      } else if (this.mac8Bytes.length < 8){
    	  byte[] tmp = new byte[8];
    	  // Left-pads with zeros, e.g. "0000000000000A1B" gives the value 0x0A1B, toByteArray
    	  // returns the 2 bytes 0x0A 0x1B, and they land at indexes 6 and 7 of the 8-byte array.
    	  System.arraycopy(this.mac8Bytes, 0, tmp, 8 - this.mac8Bytes.length, this.mac8Bytes.length);
    	  this.mac8Bytes = tmp;
      }
      this.dottedMac8 = Utils.mac8_to_mac8_with_sep(mac);
      // The label, e.g. the address followed by "SOURCE_IO_BT", is both the toString result and
      // the source of the lookup hash.
      this.label = (mac + this.source);
      this.hash = this.label.hashCode();
      this.podType = null;

      if (podName == null) {
    	this.name = this.dottedMac8;
      } else {
    	this.name = podName;
      }
      this.podServerType = null;
      // A second pod with the same hash is refused here, so the static factories look the hash up
      // before calling this constructor.
      if (podsByHash.get(this.hash) != null) {
        throw new Exception("PodUID not UNIQUE: overwrite");
      }
      // Registration happens before the connector lookup, so PodManager.getConnector is handed a
      // pod that findByHash can already return; if that lookup throws, the pod stays registered
      // although the factory returns null.
      podsByHash.put(this.hash, this);
      
      connector = get_connector();
    }
    catch (Throwable error)
    {
      throw error;
    }
  }

  /**
   * Since getOrCreate creates a SOURCE_IO_BT pod whenever none exists, the SERVER and VOID sources
   * are tried only when that creation throws. A pod stored only under SOURCE_IO_SERVER is
   * therefore not returned; a new SOURCE_IO_BT pod is made instead.
   */
  public static synchronized IpodUID findPod(String mac)
  {
	IpodUID pod = getOrCreate(mac, "SOURCE_IO_BT");
    if (pod == null)
    {
      pod = getOrCreate(mac, "SOURCE_IO_SERVER");
      if (pod == null)
        pod = getOrCreate(mac, "SOURCE_IO_VOID");
    }
    return pod; 
  }

  /**
   * Returns null when the constructor throws. This method, findPod and getOrCreateNamed all lock
   * the class, so one creation cannot overlap another.
   */
  public static synchronized IpodUID getOrCreate(String mac, String sourceName)
  {
    if (sourceName == null) {
        sourceName = "SOURCE_IO_VOID";
    }
    int i = (mac + sourceName).hashCode();
    PodUID pod = findByHash(i);
    if (pod == null) {
        try {
        	pod = new PodUID(mac, sourceName, null);
          } catch (Exception e) {
        	  e.printStackTrace();
          }
    }
    return pod;
  }

  public static PodUID findByHash(int hash)
  {
    return (PodUID)podsByHash.get(hash);
  }
  
  /**
   * The given name is applied only when the pod is new; an existing pod keeps its current name,
   * and a null name falls back to the dotted address.
   */
  public static synchronized PodUID getOrCreateNamed(String mac, String sourceName, String podName)
  {
    PodUID pod = null;
    
    if (sourceName == null) {
      sourceName = "SOURCE_IO_VOID";
    }
    int i = (mac + sourceName).hashCode();
    pod = findByHash(i);
    if (pod == null) {
      try {
        pod = new PodUID(mac, sourceName, podName);
      } catch (Exception e) {
    	MyLog.e("PodUID", e.toString());
        e.printStackTrace();
      }
    }
    return pod;
  }

  /**
   * Orders by name, falling back to the address when a name is null; an argument that is not an
   * IpodUID throws ClassCastException.
   */
  @Override
  public final int compareTo(Object other)
  {
    IpodUID otherUid = (IpodUID)other;
    String str = otherUid.get_name();
    if (str == null) {
      str = otherUid.get_address_part();
    }
    String name = this.name;
    if (name == null) {
    	name = get_address_part();
    }
    return name.compareTo(str);
  }

  @Override
  public final boolean connect()
  {
    boolean bool;
    try
    {
      // Any exception, including one from a null connector, is reported as false.
      bool = get_connector().connect();
    }
    catch (Exception e)
    {
      bool = false;
    }
    return bool;
  }

  @Override
  public final void disconnect()
  {
    try
    {
      get_connector().disconnect();
      return;
    }
    catch (Exception e){}
  }

  /**
   * The address as an 8-byte big-endian number, built in the constructor.
   */
  @Override
  public final byte[] get_MAC8_byte_array_hexa() {
	return mac8Bytes;
  }
  
  @Override
  public final String get_address_part() {
	return address;
  }
  
  /**
   * Returns the character bytes of the address text in the platform default charset, e.g. 16 bytes
   * for a 16-digit address, not the numeric form.
   */
  @Override
  public final byte[] get_byte_array_MAC8()
  {
    return macBytes;
  }

  @Override
  public final LocalMessage get_clone_last_brute_float_values()
  {
    LocalMessage values;
    try
    {
      values = get_connector().getStateSnapshot();
    }
    catch (Exception e)
    {
      values = null;
    }
    return values;
  }

  @Override
  public final PodConnector get_connector() {
    // Fetched lazily and cached; if PodManager returns null, the next call asks again, and
    // set_connector can replace the cached value.
    if (connector == null) {
      connector = PodManager.getConnector(this);
    }
    return connector;
  }

  @Override
  public final String get_device_address()
  {
    String str;
    try
    {
      // Returns the connector's model name, or null on any exception.
      str = get_connector().getModelName();
    }
    catch (Exception e)
    {
      str = null;
    }
    return str;
  }

  @Override
  public final String get_dotted_MAC8() {
	return dottedMac8;
  }

  @Override
  public final Map get_last_brute_float_values()
  {
    Map values;
    try
    {
      values = get_connector().getFloatValues();
    }
    catch (Exception e)
    {
      values = null;
    }
    return values;
  }

  @Override
  public final Map get_map_sensor()
  {
    Map sensorMap;
    try
    {
      // Hands out the connector's sensors field itself, the same map that get_sensor reads.
      sensorMap = get_connector().sensors;
    }
    catch (Exception e)
    {
      sensorMap = null;
    }
    return sensorMap;
  }

  @Override
  public final String get_name() {
	return name;
  }

  @Override
  public final String get_pod_server_type() {
	return podServerType;
  }

  @Override
  public final String get_pod_type() {
	return podType;
  }

  @Override
  public final Isensor2 get_sensor(String id)
  {
    Isensor2 sensor;
    try
    {
      // The map value is cast to Isensor2; any exception, including a failed cast, yields null.
      sensor = (Isensor2) get_connector().sensors.get(id);
    }
    catch (Exception e)
    {
      sensor = null;
    }
    return sensor;
  }
  
  @Override
  public final Collection get_sensor_list()
  {
    Collection sensorList;
    try
    {
      sensorList = get_connector().getSensors();
    }
    catch (Exception e)
    {
      sensorList = null;
    }
    return sensorList;
  }
  
  @Override
  public final String get_source_part() {
	return source;
  }

  @Override
  public final boolean isAccessible()
  {
    boolean accessible;
    try
    {
      accessible = get_connector().isRunning();
    }
    catch (Exception e)
    {
      accessible = false;
    }
    return accessible;
  }

  @Override
  public final boolean isConnected()
  {
    boolean connected;
    try
    {
      connected = get_connector().isConnected();
    }
    catch (Exception e)
    {
      connected = false;
    }
    return connected;
  }
  
  @Override
  public final boolean isConnectedOrConnecting()
  {
    boolean c;
    try
    {
      // Maps to the connector's isOnline result.
      c = get_connector().isOnline();
    }
    catch (Exception e)
    {
      c = false;
    }
    return c;
  }

  @Override
  public final boolean is_local()
  {
	// Only the BT, USB and WIFI sources count as local; SOURCE_IO_SERVER and SOURCE_IO_VOID do
	// not.
	return this.source != null && ("SOURCE_IO_BT".equals(this.source) || "SOURCE_IO_USB".equals(this.source) || "SOURCE_IO_WIFI".equals(this.source));
  }

  @Override
  public final void set_connector(PodConnector podConnector) {
    this.connector = podConnector;
  }

  @Override
  public final void set_name(String newName) {
    // A null name is ignored, so a name set once can be changed but never cleared.
    if (newName != null) {
    	this.name = newName;
    }
  }
  
  @Override
  public final void set_pod_server_type(String serverType) {
	this.podServerType = serverType;
  }

  @Override
  public final boolean set_pod_type(String type)
  {
	this.podType = type;
	// Stores the type and always returns false.
	return false;
  }

  @Override
  public final int toInt() {
    // The same hash used as the podsByHash key, so findByHash(pod.toInt()) returns this pod unless
    // another label collided first.
    return this.hash;
  }

  @Override
  public final String toString() {
	return this.label;
  }
}
