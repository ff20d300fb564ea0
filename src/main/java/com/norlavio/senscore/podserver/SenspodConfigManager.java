/*
 * Fetches, caches and applies the per-type sensor-pod configuration the server provides: a type
 * list, parsing and displaying layouts, sensor limit bands, calibration formulas and per-device
 * info. refresh drives the flow. It loads the type list into PodInfo, then for each PodInfo
 * instance fetches the displaying, parsing and limit configs, attaches the limits as
 * PodCalibration features and sets their unit from a µg/m3 display entry. It ends by fetching the
 * calibration formulas and per-device info. Every fetch goes through fetchConfig, which chooses
 * between the Configuration cache, built-in JSON defaults and the server, and checks server
 * replies with parseReply, which records the outcome in the shared static lastSuccess and
 * lastError.
 */
package com.norlavio.senscore.podserver;

import android.content.Context;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.PodManager;
import com.norlavio.senscore.SenseApiImpl;
import com.norlavio.senscore.configuration.Configuration;
import com.norlavio.senscore.log.MyLog;
import com.norlavio.senscore.pod.DisplayItem;
import com.norlavio.senscore.pod.PodCalibration;
import com.norlavio.senscore.pod.PodConnector;
import com.norlavio.senscore.pod.PodDisplayInfo;
import com.norlavio.senscore.pod.PodInfo;
import com.norlavio.senscore.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public final class SenspodConfigManager
{
  /**
   * Built-in getParsingCfg replies, indexed by numeric type id and used as the default when
   * nothing is cached. Each "object" maps a field name to its startByte, nbBytes, type and
   * optional factor; for example entry 4 places co2 at byte 20 with 2 bytes as uint, followed by
   * count at byte 22.
   */
  private static final String[] parsingConfigs = new String[] {"", "{\"action\":\"getParsingCfg\",\"status\":\"success\",\"infos\":[\"Parsing configuration retrieved successfully\"],\"errors\":[],\"object\":{\"mac\":{\"startByte\":0,\"nbBytes\":6,\"type\":\"uint\"},\"date\":{\"startByte\":6,\"nbBytes\":6,\"type\":\"string\"},\"gps\":{\"startByte\":12,\"nbBytes\":8,\"type\":\"string\"},\"tempint\":{\"startByte\":26,\"nbBytes\":2,\"type\":\"sfloat\",\"factor\":10},\"humint\":{\"startByte\":28,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"cox\":{\"startByte\":20,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"nox\":{\"startByte\":22,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"noise\":{\"startByte\":24,\"nbBytes\":2,\"type\":\"uint\"},\"count\":{\"startByte\":30,\"nbBytes\":2,\"type\":\"uint\"}}}", "{\"action\":\"getParsingCfg\",\"status\":\"success\",\"infos\":[\"Parsing configuration retrieved successfully\"],\"errors\":[],\"object\":{\"mac\":{\"startByte\":0,\"nbBytes\":6,\"type\":\"uint\"},\"date\":{\"startByte\":6,\"nbBytes\":6,\"type\":\"string\"},\"gps\":{\"startByte\":12,\"nbBytes\":8,\"type\":\"string\"},\"o3\":{\"startByte\":20,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"cox\":{\"startByte\":22,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"nox\":{\"startByte\":24,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"noise\":{\"startByte\":26,\"nbBytes\":2,\"type\":\"uint\"},\"tempint\":{\"startByte\":28,\"nbBytes\":2,\"type\":\"sfloat\",\"factor\":10},\"humint\":{\"startByte\":30,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"tempext\":{\"startByte\":32,\"nbBytes\":2,\"type\":\"sfloat\",\"factor\":10},\"humext\":{\"startByte\":34,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"pm\":{\"startByte\":36,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"count\":{\"startByte\":38,\"nbBytes\":2,\"type\":\"uint\"}}}", "{\"action\":\"getParsingCfg\",\"status\":\"success\",\"infos\":[\"Parsing configuration retrieved successfully\"],\"errors\":[],\"object\":{\"mac\":{\"startByte\":0,\"nbBytes\":6,\"type\":\"uint\"},\"date\":{\"startByte\":6,\"nbBytes\":6,\"type\":\"string\"},\"gps\":{\"startByte\":12,\"nbBytes\":8,\"type\":\"string\"},\"pm\":{\"startByte\":20,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"count\":{\"startByte\":22,\"nbBytes\":2,\"type\":\"uint\"}}}", "{\"action\":\"getParsingCfg\",\"status\":\"success\",\"infos\":[\"Parsing configuration retrieved successfully\"],\"errors\":[],\"object\":{\"mac\":{\"startByte\":0,\"nbBytes\":6,\"type\":\"uint\"},\"date\":{\"startByte\":6,\"nbBytes\":6,\"type\":\"string\"},\"gps\":{\"startByte\":12,\"nbBytes\":8,\"type\":\"string\"},\"co2\":{\"startByte\":20,\"nbBytes\":2,\"type\":\"uint\"},\"count\":{\"startByte\":22,\"nbBytes\":2,\"type\":\"uint\"}}}", "{\"action\":\"getParsingCfg\",\"status\":\"success\",\"infos\":[\"Parsing configuration retrieved successfully\"],\"errors\":[],\"object\":{\"mac\":{\"startByte\":0,\"nbBytes\":6,\"type\":\"uint\"},\"date\":{\"startByte\":6,\"nbBytes\":6,\"type\":\"string\"},\"gps\":{\"startByte\":12,\"nbBytes\":8,\"type\":\"string\"},\"tempint\":{\"startByte\":24,\"nbBytes\":2,\"type\":\"sfloat\",\"factor\":10},\"humint\":{\"startByte\":26,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"uv\":{\"startByte\":20,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":1000},\"o3\":{\"startByte\":22,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"count\":{\"startByte\":28,\"nbBytes\":2,\"type\":\"uint\"}}}", "{\"action\":\"getParsingCfg\",\"status\":\"success\",\"infos\":[\"Parsing configuration retrieved successfully\"],\"errors\":[],\"object\":{\"mac\":{\"startByte\":0,\"nbBytes\":6,\"type\":\"uint\"},\"date\":{\"startByte\":6,\"nbBytes\":6,\"type\":\"string\"},\"gps\":{\"startByte\":12,\"nbBytes\":8,\"type\":\"string\"},\"count\":{\"startByte\":20,\"nbBytes\":2,\"type\":\"uint\"}}}", "{\"action\":\"getParsingCfg\",\"status\":\"success\",\"infos\":[\"Parsing configuration retrieved successfully\"],\"errors\":[],\"object\":{\"mac\":{\"startByte\":0,\"nbBytes\":6,\"type\":\"uint\"},\"date\":{\"startByte\":6,\"nbBytes\":6,\"type\":\"string\"},\"gps\":{\"startByte\":12,\"nbBytes\":8,\"type\":\"string\"},\"ph\":{\"startByte\":20,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":100},\"cond\":{\"startByte\":22,\"nbBytes\":3,\"type\":\"uint\"},\"tds\":{\"startByte\":25,\"nbBytes\":3,\"type\":\"ufloat\",\"factor\":1000},\"psu\":{\"startByte\":28,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":10},\"por\":{\"startByte\":30,\"nbBytes\":2,\"type\":\"sint\"},\"do\":{\"startByte\":32,\"nbBytes\":2,\"type\":\"ufloat\",\"factor\":100},\"count\":{\"startByte\":34,\"nbBytes\":2,\"type\":\"uint\"}}}" };
  /**
   * Eight slots, of which the static block fills 1 to 7; slot 0 stays null, so a type id that
   * fails to parse, and is therefore mapped to 0, gets no displaying default.
   */
  private static final String[] displayingConfigs = new String[8];

  public static BasicDataRetriever refreshTask;
  /**
   * Shared by every call of parseReply, which overwrites this and lastError each time, so they
   * describe only the most recent reply checked.
   */
  static boolean lastSuccess;
  static String lastError;
  /**
   * Replaced by refresh only when the getCalib fetch yields a map; it maps a sensor name such as
   * nox, cox or pm to a formula string of comma-separated tokens.
   */
  Map calibFormulas;
  private Context appContext = null;
  private static SenspodConfigManager instance = null;

  static
  {
    displayingConfigs[1] = "{\"action\":\"getDisplayingCfg\",\"status\":\"success\",\"infos\":[\"Displaying configuration retrieved successfully\"],\"errors\":[],\"object\":{\"displayTypeName\":\"ECOSense\",\"typeName\":\"ecosense\",\"displayingCfg\":{\"mac\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"date\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"gps\":{\"index\":1,\"display\":0,\"displayUnits\":[]},\"tempint\":{\"index\":5,\"display\":1,\"displayUnits\":[{\"unit\":\"°C\",\"display\":1,\"nbDecimals\":1,\"convertFormula\":\"tempint\"},{\"unit\":\"°F\",\"display\":2,\"nbDecimals\":1,\"convertFormula\":\"tempint,1.8,*,32,+\"}]},\"humint\":{\"index\":6,\"display\":2,\"displayUnits\":[{\"unit\":\"%\",\"display\":1,\"nbDecimals\":1,\"convertFormula\":\"humint\"}]},\"cox\":{\"index\":2,\"display\":3,\"displayUnits\":[{\"unit\":\"ppm\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"cox\"},{\"unit\":\"µg/m3\",\"display\":2,\"nbDecimals\":0,\"convertFormula\":\"cox,360501.57,*,273.15,tempint,+,/\"}]},\"nox\":{\"index\":3,\"display\":4,\"displayUnits\":[{\"unit\":\"ppb\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"nox\"},{\"unit\":\"µg/m3\",\"display\":2,\"nbDecimals\":0,\"convertFormula\":\"nox,386.17722,*,273.15,tempint,+,/\"}]},\"noise\":{\"index\":4,\"display\":5,\"displayUnits\":[{\"unit\":\"dB\",\"display\":1,\"nbDecimals\":0,\"convertFormula\":\"noise\"}]},\"count\":{\"index\":0,\"display\":0,\"displayUnits\":[]}}}}";
    displayingConfigs[2] = "{\"action\":\"getDisplayingCfg\",\"status\":\"success\",\"infos\":[\"Displaying configuration retrieved successfully\"],\"errors\":[],\"object\":{\"displayTypeName\":\"ECOSenseV2\",\"typeName\":\"ecosensev2\",\"displayingCfg\":{\"mac\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"date\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"gps\":{\"index\":1,\"display\":0,\"displayUnits\":[]},\"o3\":{\"index\":2,\"display\":1,\"displayUnits\":[{\"unit\":\"ppb\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"o3\"}]},\"cox\":{\"index\":3,\"display\":2,\"displayUnits\":[{\"unit\":\"ppm\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"cox\"}]},\"nox\":{\"index\":4,\"display\":3,\"displayUnits\":[{\"unit\":\"ppb\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"nox\"}]},\"noise\":{\"index\":5,\"display\":4,\"displayUnits\":[{\"unit\":\"dB\",\"display\":1,\"nbDecimals\":0,\"convertFormula\":\"noise\"}]},\"tempint\":{\"index\":6,\"display\":5,\"displayUnits\":[{\"unit\":\"°C\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"tempint\"}]},\"humint\":{\"index\":7,\"display\":6,\"displayUnits\":[{\"unit\":\"%\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"humint\"}]},\"tempext\":{\"index\":8,\"display\":7,\"displayUnits\":[{\"unit\":\"°C\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"tempext\"}]},\"humext\":{\"index\":9,\"display\":8,\"displayUnits\":[{\"unit\":\"%\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"humext\"}]},\"pm\":{\"index\":10,\"display\":9,\"displayUnits\":[{\"unit\":\"%\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"pm\"}]},\"count\":{\"index\":0,\"display\":0,\"displayUnits\":[]}}}}";
    displayingConfigs[3] = "{\"action\":\"getDisplayingCfg\",\"status\":\"success\",\"infos\":[\"Displaying configuration retrieved successfully\"],\"errors\":[],\"object\":{\"displayTypeName\":\"EcoPM\",\"typeName\":\"ecopm\",\"displayingCfg\":{\"mac\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"date\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"gps\":{\"index\":1,\"display\":0,\"displayUnits\":[]},\"pm\":{\"index\":2,\"display\":1,\"displayUnits\":[{\"unit\":\"µg/m3\",\"display\":1,\"nbDecimals\":0,\"convertFormula\":\"pm\"}]},\"count\":{\"index\":0,\"display\":0,\"displayUnits\":[]}}}}";
    displayingConfigs[4] = "{\"action\":\"getDisplayingCfg\",\"status\":\"success\",\"infos\":[\"Displaying configuration retrieved successfully\"],\"errors\":[],\"object\":{\"displayTypeName\":\"ECO2Sense\",\"typeName\":\"eco2sense\",\"displayingCfg\":{\"mac\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"date\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"gps\":{\"index\":1,\"display\":0,\"displayUnits\":[]},\"co2\":{\"index\":2,\"display\":1,\"displayUnits\":[{\"unit\":\"ppm\",\"display\":1,\"nbDecimals\":0,\"convertFormula\":\"co2\"}]},\"count\":{\"index\":0,\"display\":0,\"displayUnits\":[]}}}}";
    displayingConfigs[5] = "{\"action\":\"getDisplayingCfg\",\"status\":\"success\",\"infos\":[\"Displaying configuration retrieved successfully\"],\"errors\":[],\"object\":{\"displayTypeName\":\"EcO3Sense\",\"typeName\":\"eco3sense\",\"displayingCfg\":{\"mac\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"date\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"gps\":{\"index\":1,\"display\":0,\"displayUnits\":[]},\"tempint\":{\"index\":4,\"display\":1,\"displayUnits\":[{\"unit\":\"°C\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"tempint\"}]},\"humint\":{\"index\":5,\"display\":2,\"displayUnits\":[{\"unit\":\"%\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"humint\"}]},\"uv\":{\"index\":2,\"display\":3,\"displayUnits\":[{\"unit\":\"µW/m2\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"uv\"}]},\"o3\":{\"index\":3,\"display\":4,\"displayUnits\":[{\"unit\":\"ppm\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"o3\"},{\"unit\":\"µg/m3\",\"display\":2,\"nbDecimals\":0,\"convertFormula\":\"o3,617.65704,*,273.15,tempint,+,/\"}]},\"count\":{\"index\":0,\"display\":0,\"displayUnits\":[]}}}}";
    displayingConfigs[6] = "{\"action\":\"getDisplayingCfg\",\"status\":\"success\",\"infos\":[\"Displaying configuration retrieved successfully\"],\"errors\":[],\"object\":{\"displayTypeName\":\"EcoRAD\",\"typeName\":\"ecorad\",\"displayingCfg\":{\"mac\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"date\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"gps\":{\"index\":1,\"display\":0,\"displayUnits\":[]},\"count\":{\"index\":0,\"display\":0,\"displayUnits\":[]}}}}";
    displayingConfigs[7] = "{\"action\":\"getDisplayingCfg\",\"status\":\"success\",\"infos\":[\"Displaying configuration retrieved successfully\"],\"errors\":[],\"object\":{\"displayTypeName\":\"OSense\",\"typeName\":\"osense\",\"displayingCfg\":{\"mac\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"date\":{\"index\":0,\"display\":0,\"displayUnits\":[]},\"gps\":{\"index\":1,\"display\":0,\"displayUnits\":[]},\"ph\":{\"index\":2,\"display\":1,\"displayUnits\":[{\"unit\":\"\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"ph\"}]},\"cond\":{\"index\":3,\"display\":2,\"displayUnits\":[{\"unit\":\"µS\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"cond\"}]},\"tds\":{\"index\":4,\"display\":3,\"displayUnits\":[{\"unit\":\"ppm\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"tds\"}]},\"psu\":{\"index\":5,\"display\":4,\"displayUnits\":[{\"unit\":\"\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"psu\"}]},\"por\":{\"index\":6,\"display\":5,\"displayUnits\":[{\"unit\":\"mV\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"por\"}]},\"do\":{\"index\":7,\"display\":6,\"displayUnits\":[{\"unit\":\"Mg/L\",\"display\":1,\"nbDecimals\":2,\"convertFormula\":\"do\"}]},\"count\":{\"index\":0,\"display\":0,\"displayUnits\":[]}}}}";
  }

  private SenspodConfigManager()
  {
    // Records the new object, so getInstance returns it on every later call instead of
    // constructing another.
    instance = this;
  }

  public static SenspodConfigManager getInstance()
  {
    // The first call constructs the manager, and the constructor's self-registration makes later
    // calls return that same object.
    return instance == null ? new SenspodConfigManager() : instance;
  }

  /**
   * Checks a server reply and returns its "object" map, or null. key, when non-null, must
   * be a key of that map. lastSuccess and lastError are left describing the outcome. A null reply,
   * the literal "ER", or JSON that cannot be read all return null, leaving lastError at "unknown".
   */
  private static Map parseReply(String reply, String key)
  {
    Map result = null;
    lastSuccess = false;
    lastError = "unknown";
    if ((reply != null) && (!reply.equals("ER")))
    {
      JSONObject json;
      try
      {
        json = new JSONObject(reply);
        // A reply without a "status" key throws here and ends in the catch below, which returns
        // null with lastError still "unknown".
        lastSuccess = json.getString("status").equals("success");
        if (!lastSuccess)
        {
          // lastError receives the "errors" value as text, for example the JSON array of messages
          // the server sent.
          lastError = json.getString("errors");
          return result;
        }
      }
      catch (Exception e)
      {
        return result;
      }
      // Reset after the status check so that every exit below except the success branch reports
      // failure, even though the status said success.
      lastSuccess = false;
      try
      {
        // org.json's get throws for an absent key, so a reply without "object" reaches the catch
        // below and reports "unable to parse reply".
        if (json.get("object") == null)
        {
          lastError = "expected key object not found";
        }
        else
        {
          Map object = Utils.parse_JSON(json, "object");
          if (object == null)
            lastError = "unable to parse reply";
          else if ((key != null) && (!object.containsKey(key)))
            lastError = ("Expected entry (" + key + ") absent");
          else
          {
            lastSuccess = true;
            result = object;
          }
        }
      }
      catch (Exception e)
      {
        lastError = "unable to parse reply";
      }
    }
    return result;
  }

  private static Map fetchParsingConfig(boolean useCache, boolean fallback, String typeId, String version)
  {
    // The cache entry is per type and version, so a new version is looked up under its own key
    // rather than reusing an older layout.
    String cacheKey = PodManager.join("PREFS_KEY_STR_SENSPOD_CONFIG_DATA_", typeId, version);
    String url = RemoteServer.getInstance().getToken() + "/api/senspod.php?action=getParsingCfg&type=" + typeId + "&version=" + version + "&uid=YOUR_APP_ID&ukey=YOUR_API_KEY";
    int i = 0;
    try
    {
      // A typeId that is not a number leaves i at 0.
      i = Integer.parseInt(typeId);
    }
    catch (Exception localException)
    {
    }
    // Ids at or beyond the array length of 8 get no default; for example typeId "9" yields null,
    // so in cache mode with nothing stored the server is asked.
    String defaultValue = i < parsingConfigs.length ? parsingConfigs[i] : null;
    // The reply must contain a "mac" entry in its object to be accepted and cached.
    return fetchWithDefaults(useCache, fallback, url, cacheKey, "mac", defaultValue);
  }

  private static Map fetchConfig(boolean useCache, boolean fallback, String url, String cacheKey, String key, String defaultValue)
  {
    Map localMap = null;

    // Cache mode: the built-in default counts as a cached value, so whenever defaultValue is
    // non-null str is never null and the server is not contacted. A stored string is parsed
    // directly, without parseReply's status check.
    if (useCache)
    {
      // cached copy first, server only when nothing is cached
      String str = Configuration.instance().getString(cacheKey, defaultValue);
      if (str != null)
      {
        localMap = Utils.parse_JSON_format_data_map_key(str, "object");
      }
      else if (url != null)
      {
        try
        {
          // A fetch error is only printed and leaves str null; parseReply then returns null and
          // nothing is cached.
          str = RemoteServer.fetchPage(url);
        }
        catch (ClientProtocolException localException2)
        {
          localException2.printStackTrace();
        }
        catch (Exception localException1)
        {
          localException1.printStackTrace();
        }
        Map parsed = parseReply(str, key);
        if (parsed != null)
        {
          // Only a reply that passed parseReply, including its key check, is written to the cache.
          Configuration.instance().setValue(cacheKey, (Object)str);
          localMap = parsed;
        }
      }
    }
    else
    {
      String str;
      // Server mode: the server is asked first. Only ClientProtocolException and IOException are
      // caught here; any other exception from the fetch reaches the caller, where refresh catches
      // it.
      try
      {
        str = RemoteServer.fetchPage(url);
      }
      catch (ClientProtocolException localException2)
      {
        localException2.printStackTrace();
        str = null;
      }
      catch (IOException localException1)
      {
        localException1.printStackTrace();
        str = null;
      }
      Map parsed = parseReply(str, key);
      if (parsed == null)
      {
        // A failed reply falls back to the cached copy or the default only when fallback is set;
        // otherwise the method returns null.
        if (fallback)
        {
          String cached = Configuration.instance().getString(cacheKey, defaultValue);
          if (cached != null)
          {
            localMap = Utils.parse_JSON_format_data_map_key(cached, "object");
          }
        }
      }
      else if (Configuration.instance().put_if_different(cacheKey, str))
      {
        // Reached when put_if_different(cacheKey, str) returns true, in which case the fresh
        // parsed map is returned.
        localMap = parsed;
      }
      else if (fallback)
      {
        // When put_if_different returns false, the reply is still valid but is handed back only
        // with fallback set; refreshSensPodInfo(false) would then count that device as not found.
        localMap = parsed;
      }
    }
    return localMap;
  }

  private static void applyPrimaryUnit(String senspodId)
  {
    // A type id with no PodInfo leaves nothing to update.
    PodInfo localPodInfo = PodInfo.getPod(senspodId);
    if (localPodInfo == null)
      return;
    for (PodDisplayInfo localPodDisplayInfo : (Collection<PodDisplayInfo>)localPodInfo.getDisplayPods().values())
    {
      ArrayList features = localPodDisplayInfo.getFeatures();
      // Display pods without limit features, or without display units below, have nothing to
      // assign and are skipped.
      if ((features == null) || (features.size() == 0))
        continue;
      Map displayUnits = localPodDisplayInfo.getDisplayUnits();
      if ((displayUnits == null) || (displayUnits.size() == 0))
        continue;

      // first display unit expressed in µg/m3
      DisplayItem localDisplayItem = null;
      Iterator localIterator2 = displayUnits.values().iterator();
      while (localIterator2.hasNext())
      {
        DisplayItem candidate = (DisplayItem)localIterator2.next();
        // Exact string match; when several units match, the first in the map's iteration order
        // wins.
        if (candidate.getUnit().equals("µg/m3"))
        {
          localDisplayItem = candidate;
          break;
        }
      }
      if (localDisplayItem != null)
      {
        String str = localDisplayItem.getConvertFormula();
        if (str != null)
        {
          // Each feature's unit is set to the matching entry's convert formula string, not to the
          // unit name; with the built-in type 1 display config, cox features would receive the
          // formula of cox's µg/m3 entry.
          for (PodCalibration localPodCalibration : (ArrayList<PodCalibration>)features)
            localPodCalibration.setUnit(str);
        }
      }
    }
  }

  /**
   * Turns each sensor's limit JSON into PodCalibration features: "min" and "max" are stored
   * through setMin and setMax, and b1 to b4 are stored as the coefficients. Keys without a
   * display pod are skipped. A JSON error in one sensor marks the result false, but the other
   * sensors are still processed.
   */
  private static boolean parseSensorLimits(String senspodId, Map limitsMap)
  {
    PodInfo localPodInfo = PodInfo.getPod(senspodId);
    ArrayList localArrayList = new ArrayList();

    boolean ok = true;
    for (String sensor : (Set<String>)limitsMap.keySet())
    {
      // Sensor keys that have no display pod for this type are skipped and contribute nothing to
      // the sensor list.
      PodDisplayInfo localPodDisplayInfo = localPodInfo.getDisplayPod(sensor);
      if (localPodDisplayInfo == null)
        continue;
      String limitsJson = (String)limitsMap.get(sensor);
      try
      {
        // Each value is JSON text mapping a label, such as "Air Quality" or "Default", to an
        // object holding min, max and b1 to b4.
        JSONObject labels = new JSONObject(limitsJson);
        Iterator localIterator2 = labels.keys();
        while (localIterator2.hasNext())
        {
          String label = (String)localIterator2.next();
          JSONObject limits = labels.getJSONObject(label);
          PodCalibration localPodCalibration = new PodCalibration();
          localPodCalibration.setLabel(label);
          // The feature is attached before its numbers are read, so if a getDouble call throws, a
          // partly filled feature stays attached and the remaining labels of that sensor are
          // skipped.
          localPodDisplayInfo.addFeature(localPodCalibration);
          // A sensor is added once per non-Default label; with the built-in limits, o3 (which has
          // "Air Quality" and "Default") is added once, while noise (which has only "Default") is
          // left out.
          if (!label.equalsIgnoreCase("Default"))
            localArrayList.add(sensor);
          localPodCalibration.setMin((float)limits.getDouble("min"));
          localPodCalibration.setMax((float)limits.getDouble("max"));
          float[] arrayOfFloat = new float[4];
          localPodCalibration.setCoefficients(arrayOfFloat);
          // Keys b1 to b4 fill indices 0 to 3; with the built-in tempint limits, b1 = -10 gives
          // element 0 = -10 and b4 = 50 gives element 3 = 50.
          for (int i = 0; i < 4; i++)
            arrayOfFloat[i] = ((float)limits.getDouble("b" + (1 + i)));
        }
      }
      catch (JSONException localJSONException)
      {
        MyLog.e("parse_and_save_SensorLimits_list", localJSONException.toString());
        // The error ends only this sensor; the loop continues with the next key.
        ok = false;
      }
    }
    // The list is stored even when some sensors failed, so it reflects whatever was read.
    localPodInfo.setSensorList(localArrayList);
    return ok;
  }

  static boolean refreshSensPodInfo(boolean verbose)
  {
    // Only currently connected devices are queried; with none connected the method returns false.
    IpodUID[] uids = PodManager.getConnectedUids();
    boolean anyFound = false;
    for (IpodUID uid : uids)
    {
      PodConnector connector = PodManager.getConnector(uid);
      String url = RemoteServer.getInstance().getToken() + "/api/senspod.php?action=getSensPodInfo&id=" + uid.get_address_part() + "&uid=YOUR_APP_ID&ukey=YOUR_API_KEY";
      String cacheKey = PodManager.join("PREFS_KEY_STR_SENSPOD_INFO_DATA_", uid.get_address_part());

      // Server mode with no default: fallback to the cached copy happens only when verbose is
      // true, so with verbose false any failed or unchanged reply yields null.
      Map info = fetchWithDefaults(false, verbose, url, cacheKey, "type", null);

      boolean found;
      if (info != null)
      {
        // The device's info map is handed to its connector.
        connector.storeFloats(info);
        found = true;
      }
      else
      {
        if (verbose)
          MyLog.w("", "Unable to retrieve remote 'SenspodInfo' information for: " + uid.get_address_part());
        found = false;
      }
      // The result is true if at least one device returned info, even when others failed.
      anyFound |= found;
    }
    return anyFound;
  }

  private static Map fetchDisplayingConfig(boolean useCache, boolean fallback, String typeId, String version)
  {
    String url = RemoteServer.getInstance().getToken() + "/api/senspod.php?action=getDisplayingCfg&type=" + typeId + "&version=" + version + "&uid=YOUR_APP_ID&ukey=YOUR_API_KEY";
    int i = 0;
    try
    {
      i = Integer.parseInt(typeId);
    }
    catch (Exception localException)
    {
    }
    // Same default rule as the parsing config: slot 0 is null and ids of 8 or more get no default.
    String defaultValue = i < displayingConfigs.length ? displayingConfigs[i] : null;
    // Keyed by type and version, as the parsing configuration is.
    String cacheKey = PodManager.join("PREFS_KEY_STR_SENSPOD_INFO_DISPLAYING_SENSOR_CFG_", typeId, version);
    // The reply must contain "displayingCfg" inside its object to be accepted.
    return fetchWithDefaults(useCache, fallback, url, cacheKey, "displayingCfg", defaultValue);
  }

  private static Map fetchWithDefaults(boolean useCache, boolean fallback, String url, String cacheKey, String key, String defaultValue)
  {
    // Plain delegation; callers pass a null defaultValue where no built-in reply exists.
    return fetchConfig(useCache, fallback, url, cacheKey, key, defaultValue);
  }

  protected final void refresh(boolean useCache, boolean fallback)
  {
    String url = RemoteServer.getInstance().getToken();
    url = url + "/api/system.php?action=getSenspodTypeCfg&uid=YOUR_APP_ID&ukey=YOUR_API_KEY";
    // The type list has no required key; the built-in default lists seven types keyed by id, each
    // with an id, names, a sensor list and R0/RH values.
    Map typeList = fetchWithDefaults(useCache, fallback, url, "PREFS_KEY_STR_SENSPOD_TYPE_LIST", null, "{\"action\":\"getSenspodTypeCfg\",\"status\":\"success\",\"infos\":[\"Senspod's type retrieved successfully\"],\"errors\":[],\"object\":{\"1\":{\"id\":\"1\",\"type_name\":\"ecosense\",\"display_type_name\":\"ECOSense\",\"sensor_list\":\"cox\",\"R0\":\"70000\",\"RH\":\"30000\"},\"2\":{\"id\":\"2\",\"type_name\":\"ecosensev2\",\"display_type_name\":\"ECOSenseV2\",\"sensor_list\":\"\",\"R0\":\"1\",\"RH\":\"1\"},\"3\":{\"id\":\"3\",\"type_name\":\"ecopm\",\"display_type_name\":\"EcoPM\",\"sensor_list\":\"pm\",\"R0\":\"1\",\"RH\":\"1\"},\"4\":{\"id\":\"4\",\"type_name\":\"eco2sense\",\"display_type_name\":\"ECO2Sense\",\"sensor_list\":\"co2\",\"R0\":\"1\",\"RH\":\"1\"},\"5\":{\"id\":\"5\",\"type_name\":\"eco3sense\",\"display_type_name\":\"EcO3Sense\",\"sensor_list\":\"o3\",\"R0\":\"1\",\"RH\":\"1\"},\"6\":{\"id\":\"6\",\"type_name\":\"ecorad\",\"display_type_name\":\"ecorad\",\"sensor_list\":\"\",\"R0\":\"1\",\"RH\":\"1\"},\"7\":{\"id\":\"7\",\"type_name\":\"osense\",\"display_type_name\":\"osense\",\"sensor_list\":\"\",\"R0\":\"1\",\"RH\":\"1\"}}}");
    // A null result, such as a server failure without fallback, leaves PodInfo's loaded configs as
    // they were.
    if (typeList != null)
      PodInfo.loadConfigs(typeList);
    try
    {
      Iterator localIterator = PodInfo.getInstances().values().iterator();
      PodInfo localPodInfo;
      String typeId;
      String version;
      Map fetched;
      while (localIterator.hasNext())
      {
        localPodInfo = (PodInfo)localIterator.next();
        // The type's "id" and "last_version" values drive both the displaying and the parsing
        // fetch below.
        typeId = localPodInfo.getConfigValue("id");
        version = localPodInfo.getConfigValue("last_version");
        Map displaying = fetchDisplayingConfig(useCache, fallback, typeId, version);
        // Displaying config is loaded before the limits step, which skips sensors that have no
        // display pod.
        if (displaying != null)
          localPodInfo.loadDisplay(displaying);
        Map parsing = fetchParsingConfig(useCache, fallback, typeId, version);
        if (parsing != null)
          localPodInfo.loadConfig(typeId, version);
        // The URL is the same for every type, but the cache key includes the type id, so each type
        // keeps its own cached copy.
        String limitsUrl = RemoteServer.getInstance().getToken() + "/api/system.php?action=getIndexCfg&uid=YOUR_APP_ID&ukey=YOUR_API_KEY";
        fetched = fetchWithDefaults(useCache, fallback, limitsUrl, PodManager.join("PREFS_KEY_STR_SENSOR_LIMITS_LIST_", typeId), null, "{\"action\":\"getIndexCfg\",\"status\":\"success\",\"infos\":[\"Index config retrieved successfully\"],\"errors\":[],\"object\":{\"o3\":{\"Air Quality\":{\"min\":0,\"max\":300,\"b1\":60,\"b2\":120,\"b3\":180,\"b4\":240},\"Default\":{\"min\":0,\"max\":300,\"b1\":60,\"b2\":120,\"b3\":180,\"b4\":240}},\"nox\":{\"Air Quality\":{\"min\":0,\"max\":600,\"b1\":50,\"b2\":100,\"b3\":200,\"b4\":400},\"Default\":{\"min\":0,\"max\":600,\"b1\":50,\"b2\":100,\"b3\":200,\"b4\":400}},\"cox\":{\"Air Quality\":{\"min\":0,\"max\":30000,\"b1\":5000,\"b2\":7500,\"b3\":10000,\"b4\":20000},\"Default\":{\"min\":0,\"max\":30000,\"b1\":5000,\"b2\":7500,\"b3\":10000,\"b4\":20000}},\"pm\":{\"Air Quality\":{\"min\":0,\"max\":165,\"b1\":15,\"b2\":30,\"b3\":55,\"b4\":110},\"Default\":{\"min\":0,\"max\":165,\"b1\":15,\"b2\":30,\"b3\":55,\"b4\":110}},\"noise\":{\"Default\":{\"min\":20,\"max\":120,\"b1\":40,\"b2\":60,\"b3\":80,\"b4\":100}},\"humint\":{\"Default\":{\"min\":0,\"max\":100,\"b1\":20,\"b2\":40,\"b3\":60,\"b4\":80}},\"tempint\":{\"Default\":{\"min\":-30,\"max\":70,\"b1\":-10,\"b2\":10,\"b3\":30,\"b4\":50}},\"co2\":{\"Air Quality\":{\"min\":0,\"max\":3000,\"b1\":500,\"b2\":1000,\"b3\":1500,\"b4\":2000},\"Default\":{\"min\":0,\"max\":3000,\"b1\":500,\"b2\":1000,\"b3\":1500,\"b4\":2000}}}}");
        if (fetched != null)
          parseSensorLimits(typeId, fetched);
        // Runs after parseSensorLimits because it reads the PodCalibration features that step adds
        // to the display pods.
        applyPrimaryUnit(typeId);
        // Gives other threads a chance to run between types.
        Thread.yield();
      }
      url = RemoteServer.getInstance().getToken() + "/api/system.php?action=getCalib&uid=YOUR_APP_ID&ukey=YOUR_API_KEY";
      // Calibration formulas are fetched once, after all types, with the built-in nox, cox and pm
      // formulas as the default.
      fetched = fetchWithDefaults(useCache, fallback, url, "PREFS_KEY_STR_CALIBRATION_FORMULAS", null, "{\"action\":\"getCalib\",\"status\":\"success\",\"infos\":[\"Formulas retrieved successfully\"],\"errors\":[],\"object\":{\"nox\":\"10,1,0.632,/,RH,3.3,*,3.3,nox,-,/,log10,707,tempint,2,neg,^,*,-,R0,log10,-,*,2.231,+,^\",\"cox\":\"183015,7.179,cox,*,neg,exp,*\",\"pm\":\"0.6487,pm,2,^,*,18.835,pm,*,+\"}}");
      if (fetched != null)
        this.calibFormulas = fetched;
      // Device info is refreshed with verbose true, so failed fetches fall back to cached copies
      // and are logged.
      refreshSensPodInfo(true);
      return;
    }
    catch (Exception localException)
    {
      // Any exception aborts the remaining types, the calibration fetch and the device refresh; it
      // is only logged.
      MyLog.e("refresh_basic_informations", localException.toString());
      localException.printStackTrace();
    }
  }

  public final boolean initialize(Context context)
  {
    this.appContext = context;
    // When retrieval is enabled, a BasicDataRetriever is created with this manager and a zero byte
    // argument.
    if (SenseApiImpl.retrievalEnabled)
      new BasicDataRetriever(this, (byte)0);
    // Always returns false, whether or not a retriever was created.
    return false;
  }
}
