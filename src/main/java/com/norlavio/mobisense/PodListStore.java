/*
 * Holds the saved pods in two static collections, an info map per uid and the ordered uid list,
 * and mirrors them to one preferences string. load parses that string and gets or creates each pod
 * through SenseApi. store and remove change the info map, then rewrite the whole string from the
 * caller's pod list, which also rebuilds podList in that order. Values pass through escape on save
 * and unescape on load.
 */
package com.norlavio.mobisense;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.configuration.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Persists the pod list as "key=value;key=value;..." entries, one entry per pod, separated by ','.
 */
public final class PodListStore {

    /**
     * Keyed by IpodUID; each value maps text keys such as POD_UID, KEY_SOURCE_MSG and POD_NAME to
     * text values.
     */
    static Map infoByUid = new HashMap();

    static ArrayList podList = new ArrayList();

    public static Map getInfo(IpodUID pUid) {
        Map retour;
        try {
            retour = (Map) infoByUid.get(pUid);
        } catch (Exception e) {
            retour = null;
        }
        return retour;
    }

    /**
     * Both collections are cleared first, so a null stored string leaves them empty; empty
     * segments between commas are skipped.
     */
    public static void load() {
        String stored = Configuration.instance()
                .get_and_set_String("PREFS_KEY_STR_INDICE_POD_LIST", null);
        infoByUid.clear();
        podList.clear();
        if(stored != null) {
            String[] pods = stored.split(",");
            if(pods != null && pods.length > 0) {
                for(int index = 0; index < pods.length; ++index) {
                    if(pods[index].length() > 0) {
                        String[] entries = pods[index].split(";");
                        if(entries.length > 0) {
                            Map info = new HashMap();
                            for(String entry : entries) {
                                // An entry without '=' leaves a one-element array, and keyValue[1]
                                // throws; an empty value and a '=' inside a value are kept.
                                String[] keyValue = entry.split("=", 2);
                                info.put(keyValue[0], unescape(keyValue[1]));
                            }
                            // Pod identity comes from these three keys only; any other keys stay
                            // in the info map untouched.
                            String podUid = (String) info.get("POD_UID");
                            String source = (String) info.get("KEY_SOURCE_MSG");
                            String name = (String) info.get("POD_NAME");
                            IpodUID uid = SenseApi.instance().get_or_create_pod(
                                    podUid, source, name);
                            infoByUid.put(uid, info);
                            podList.add(uid);
                        }
                    }
                }
            }
        }

    }

    public static void store(IpodUID pUid, Map pInfo, ArrayList pPodList) {
        infoByUid.put(pUid, pInfo);
        save(pPodList);
    }

    /**
     * Every pod in pPodList must have an info map in infoByUid, because its entries are read
     * without a null check.
     */
    private static void save(ArrayList pPodList) {
        StringBuilder builder = new StringBuilder();

        podList.clear();
        for (PodDisplay pod : (ArrayList<PodDisplay>) pPodList) {
            Map info;
            String text;
            IpodUID uid = pod.getUid();
            info = (Map) infoByUid.get(uid);
            podList.add(uid);
            // Keys must not contain ';', ',' or '='; values are escaped so load reads them back.
            for(Map.Entry entry : (Set<Map.Entry>)info.entrySet()) {
                text = (String)entry.getKey();
                builder.append(text);
                builder.append("=");
                text = escape((String)entry.getValue());
                builder.append(text);
                builder.append(';');
            }
            builder.append(',');
        }

        Configuration.instance()
                .put_if_different("PREFS_KEY_STR_INDICE_POD_LIST", builder.toString());
    }

    /**
     * Returns false and saves nothing when uid has no info. Otherwise pPodList should no longer
     * hold the removed pod, since save reads the info of every listed pod.
     */
    public static boolean remove(IpodUID uid, ArrayList pPodList) {
        boolean retour = false;
        Map removed = (Map)infoByUid.remove(uid);
        if(removed != null) {
            retour = true;
            PodListStore.save(pPodList);
        }
        return retour;
    }

    public static ArrayList getPodList() {
        return podList;
    }

    /**
     * Writes '%', ',', ';' and '=' of a stored value as %25, %2C, %3B and %3D; null stays null.
     */
    static String escape(String value) {
        // '%' is replaced first so the '%' of each added escape is not escaped again.
        return value == null ? null : value.replace("%", "%25").replace(",", "%2C").replace(";", "%3B").replace("=", "%3D");
    }

    /**
     * Reverses escape by replacing %25 last, so escape("%3B") = "%253B" comes back as "%3B" rather
     * than ";".
     */
    static String unescape(String value) {
        return value.replace("%2C", ",").replace("%3B", ";").replace("%3D", "=").replace("%25", "%");
    }

}
