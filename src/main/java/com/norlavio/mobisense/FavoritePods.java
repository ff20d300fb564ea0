/*
 * Keeps the user's favorite pods in a static map from each pod to a small string map of its
 * address, source and name, and mirrors that map into a single configuration string. load rebuilds
 * the map from the string, and addFavorite and removeFavorite change the map and then rewrite the
 * whole string through store. The map starts empty, so load has to run before any add or remove,
 * or the next store overwrites the saved list with only the pods held since.
 */
package com.norlavio.mobisense;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.configuration.Configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class FavoritePods {

	/**
	 * Keyed by the pod object; each value holds the POD_UID, POD_NAME and KEY_SOURCE_MSG strings
	 * used to recreate that pod on the next load.
	 */
	static Map favoritePods = new HashMap();

	/**
	 * Rebuilds the favorites from the stored setting and returns their pods.
	 */
	public static Set load()	{
		String stored = Configuration.instance().get_and_set_String("PREFS_KEY_STR_POD_FAVORITE_LIST", null);
		favoritePods.clear();
		if (stored != null) {
			for (String pod : stored.split(",")) {
				if (pod.length() > 0) {
					Map info = new HashMap();
					for (String entry : pod.split(";")) {
						// The -1 limit keeps trailing empty strings, so a stored "POD_NAME=="
						// splits into ["POD_NAME", "", ""] and an empty name still has index 1.
						String[] keyValue = entry.split("=", -1);
						info.put(keyValue[0], PodListStore.unescape(keyValue[1]));
					}
					favoritePods.put(SenseApi.instance().get_or_create_pod((String) info.get("POD_UID"),
							(String) info.get("KEY_SOURCE_MSG"), (String) info.get("POD_NAME")), info);
				}
			}
		}
		// This is a view of the static map, so callers that change the result should copy it
		// first.
		return favoritePods.keySet();
	}

	public static void addFavorite(IpodUID uid)	{
		Map info = new HashMap();
		info.put("POD_UID", uid.get_address_part());
		info.put("POD_NAME", uid.get_name());
		info.put("KEY_SOURCE_MSG", uid.get_source_part());
		favoritePods.put(uid, info);
		store();
	}

	public static boolean removeFavorite(IpodUID uid)	{

		// A pod that is not a favorite leaves the stored setting untouched and gives false.
		boolean result = (favoritePods.remove(uid) != null);

		if (result) {
			store();
		}

		return result;

	}

	/**
	 * Writes out the whole current map each time rather than appending, so the stored string
	 * always matches the map.
	 */
	private static void store()	{
		StringBuilder sb = new StringBuilder();
		for (Iterator<Map<String, String>> it = favoritePods.values().iterator(); it.hasNext();) {
			Map<String, String> mapPA = it.next();
			Set<Map.Entry<String, String>> se = mapPA.entrySet();
			for (Iterator<Map.Entry<String, String>> its = se.iterator(); its.hasNext();) {
				Map.Entry<String, String> me = its.next();
				// Each entry is written as key=value=value, the value escaped; entries end with ';'
				// and each pod ends with ','.
				sb.append(me.getKey() + "=" + PodListStore.escape(me.getValue()));
				sb.append("=");
				sb.append(PodListStore.escape(me.getValue()));
				sb.append(';');
			}
			sb.append(',');
		}
		Configuration.instance().put_if_different("PREFS_KEY_STR_POD_FAVORITE_LIST", sb.toString());
	}

}
