package com.norlavio.senscore.pod;

import com.norlavio.senscore.PodManager;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.log.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pod configuration console.
 * 
 */
public final class PodInfo
{
    /**
     * POD instances (one for one category) the cache infos from file and from server Map
     * [podType,PodInfo]
     */
    static Map      instances    = new HashMap();
    /**
     * Pod found by sensor list
     */
    static HashMap  podBySensorList = new HashMap();

    /**
     * Configurations
     */
    HashMap         configs      = new HashMap();

    /**
     * Pod configuration
     */
    DeviceDataFormat  podConfig    = null;

    /**
     * Pod display groups
     */
    HashMap         displayGroups = new HashMap();
    TreeMap         displayOrder;
    
    /**
     * POD type
     */
    String          podType        = null;
    /**
     * List of input sensors
     */
    ArrayList             sensorList;

    PodInfo()
    {
    }

    /**
     * Get POD information
     * 
     * @param podType       Type of pod
     * 
     * @return PodInfo instance
     */
    public static PodInfo getPod(final String podType)
    {
        // Looks up a single PodInfo per pod type; returns null for an unknown type.
        return (null==instances) ? null : (PodInfo)instances.get(podType);
    }
    
    /**
     * Find a pod Type from sensor list
     * 
     * @param sensorList list of connected sensors
     * 
     * @return the pos type found, else null
     */
    public static String findPodType(final Set sensorList)
    {
        // Returns the category of the first id in the set that matches a whole sensor_list string;
        // iteration order follows the Set.
        if (instances != null && sensorList != null) {
            Iterator iter = sensorList.iterator() ;
            while(iter.hasNext()) {
                String sDeviceId=(String)iter.next() ;
                if (podBySensorList.containsKey(sDeviceId)){
                    return (String)podBySensorList.get(sDeviceId) ;
                }
            }
        }
        return null;
    }
    
    /**
     * @return Map of all the POD categories and their configurations.
     */
    public static Map getInstances()
    {
        return instances;
    }

    /**
     * Store config value to given pod in given configuration
     * 
     * @param podType POD type
     * @param key         configuration key
     * @param value       value to save
     */
    private static void putConfig(final String podType,
                                  final String key, final String value)
    {
        // Lazily creates a PodInfo for each category on its first key.
        if (null == instances) {
            instances = new HashMap();
        }

        // store configuration value
        PodInfo pod = (PodInfo)instances.get(podType);
        if (null == pod) {
            pod = new PodInfo();
            instances.put(podType, pod) ;
        }
        pod.putConfigValue(key, value);
    }

    /**
     * Loads the POD categories and their configurations. Map the category ids to
     * their PodInfo objects.
     * 
     * @param contents map of POD category to JSON configuration string
     */
    public static void loadConfigs(final Map contents)
    {
        // Each category's JSON is parsed on its own, so one malformed entry only logs and skips
        // the rest of that category. Every value is read as a string.
        JSONObject json = null;
        Iterator it = null ;
        String   categoryKey = null ;
        
        Iterator p = contents.keySet().iterator() ;
        while (p.hasNext()) {
            categoryKey = (String)p.next() ;
            
            try {
                json = new JSONObject((String)contents.get(categoryKey));
                it = json.keys();
                //cache all parameters
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = json.getString(key);
                    putConfig(categoryKey, key, value) ;
                    // The whole sensor_list string is the map key, so findPodType matches only an
                    // exact string, not single ids inside it. A later category with the same list
                    // overwrites an earlier one.
                    if (key.equals("sensor_list")) {
                        podBySensorList.put(json.getString(key),categoryKey) ;
                        //while building map munge device id for better recognition
                        putConfig(categoryKey, "characteritics", json.getString(key)) ;    
                    }
                }
            } catch (JSONException ee) {
                MyLog.e("SensPodInfo", ee.toString());
            }
        }
   }
   
    /**
     * Access pod configuration of given type
     * 
     * @param podType POD type to get
     * 
     * @return WEX configuration, or null if not found
     */
    public static DeviceDataFormat getPodConfig(final String podType)
    {
        // Assumes instances is non-null, unlike getPod.
        PodInfo wex = (PodInfo)instances.get(podType);
        return (null==wex) ? null : wex.podConfig;
    }    
    
    
    /**
     * Store a configuration value
     * 
     * @param key configuration key
     * @param value value to save
     */
    private void putConfigValue(final String key, final String value)
    {
        configs.put(key, value);
    }

    /**
     * Load stored config for a given wex key
     * 
     * @param podType
     * @param key
     * 
     * @return WexConfiguration or null
     */
    public final DeviceDataFormat loadConfig(final String podType, final String key)
    {
        DeviceDataFormat wexConfig = null;
        
        // Reads the JSON definition from preferences; a missing key gives null, which is passed on
        // to DeviceDataFormat.
        String prefKey =PodManager.join("PREFS_KEY_STR_SENSPOD_CONFIG_DATA_",podType,key);
        
        String jsonDef = Configuration.instance().getString(prefKey, null);
        
        if (SenseApi.debugMode) {
            if (podType.equals("16")) {
                MyLog.d("SensPodInfo", " parse pod type " + podType);
            }
        }
        wexConfig = new DeviceDataFormat(jsonDef);
        // podConfig is replaced only when the parse succeeds; on failure it keeps its old value
        // and null is returned.
        if (wexConfig.isLoaded()) {
            // otherwise this is probably an error tag or any JSON weirdness
            podConfig = wexConfig;
            return wexConfig;
        }
       
        return null;
    }


    
    
    
    /**
     * Set sensor list
     * 
     * @param sensorList
     */
    public final void setSensorList( final ArrayList sensorList){
        this.sensorList = sensorList;
    }
    
    /**
     * Access wex configuration
     * 
     * @return wex configuration
     */
    public final DeviceDataFormat getConfig()
    {
        return podConfig;
    }
    
    /**
     * Load info for pod gui representation (customized from user interface)
     * 
     * @param contents map of display parameters
     */
    public final void loadDisplay(final Map contents)
    {
        // Display parameters are merged into configs first, since displayingCfg is read from there
        // below.
        Iterator i = contents.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            try {
                putConfigValue(key, (String) contents.get(key));
            } catch (Exception ee) {
                //void
            }
        }

        JSONObject json = null;
        Iterator groupIt = null;
        Iterator it = null;
 
        try {
            // A missing displayingCfg reads as the text "null", which the JSONObject constructor
            // refuses with a JSONException; that is logged here and leaves displayOrder unchanged.
            json = new JSONObject(String.valueOf(getConfigValue("displayingCfg")));
            groupIt = json.keys();
            
            //recompile instance data...
            displayOrder = new TreeMap() ;
 
            
            // Groups are kept across calls, while displayOrder is rebuilt each time. Two groups
            // with the same display position overwrite each other in the order map.
            while (groupIt.hasNext()) {
                String group=(String)groupIt.next() ;
                
                PodDisplayInfo displayGroup=(PodDisplayInfo) displayGroups.get(group) ;
                
                // check it did not exist...
                if (null == displayGroup) {
                    displayGroup = new PodDisplayInfo(group) ;
                    displayGroups.put(group, displayGroup) ;
                }

                //resolve
                JSONObject groupJson = json.getJSONObject(group) ;
                        
                displayGroup.name = group ;
                
                // "display" must hold an integer string; a non-numeric value throws
                // NumberFormatException, which this catch does not handle.
                int position = Integer.parseInt(groupJson.getString("display")) ;

                // groupe with display >0 only is to be handle
                if (position > 0) {
                    displayGroup.setDisplayPosition(position);
                    displayOrder.put(position, displayGroup) ;
                    
                    //handle group attributes
                    it = groupJson.keys() ;
                    
                    while (it.hasNext()){
                        String att = (String)it.next() ;
                        
                        // The displayUnits array becomes DisplayItems keyed by their array index;
                        // items with display 0 are skipped, so indexes can have gaps. All other
                        // attributes are stored as strings in properties.
                        if (att.equals("displayUnits")) {
                            // now create the serie
                            JSONArray array = groupJson.getJSONArray("displayUnits");
                            if (null != array) {
                                
                                int len = array.length();
                                for (int index = 0; index < len; ++index) {
                                    //serie in group
                                    JSONObject jsonDu = (JSONObject) array
                                                    .get(index);
                                    
                                    DisplayItem du = new DisplayItem(displayGroup,jsonDu) ;

                                    // check that it is to be displayed
                                    if (du.getIntAttribute("display") != 0) {
                                       
                                        displayGroup.putDisplayUnit(index, du) ;
                                    }
                                }
                            }   
                        } else {
                            // handle all others group attributes
                            displayGroup.properties.put(att, groupJson.get(att).toString()) ;
                        }
                    }
                } 
            }
        } catch (JSONException ee) {
            MyLog.e("SensPodInfo", ee.toString());
        }
    }
    
    /**
     * Access configuration value
     * 
     * @param key configuration key
     * 
     * @return value String value, or null if not found
     */
    public final String getConfigValue(final String key)
    {
        return (String) configs.get(key);
    }
    
    /**
     * Access display groups of this pod
     * 
     * @return the groups
     */
    public final HashMap getDisplayPods(){
        return displayGroups ;
    }

    /**
     * Access a display group of this pod by key
     * 
     * @return the group
     */
    public final PodDisplayInfo getDisplayPod(final String key){
        return (PodDisplayInfo)displayGroups.get(key);
    }
    
    /**
     * Access the group who declare they can be displayed
     * 
     * @return TreeMap ordered group list
     */
    public final TreeMap getDisplayOrder(){
        return displayOrder ;
    }
}
