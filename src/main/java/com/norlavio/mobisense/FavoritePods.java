package com.norlavio.mobisense;

import com.norlavio.senscore.IpodUID;
import com.norlavio.senscore.configuration.Configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Favorite pods kept in memory, keyed by pod, each value a map of string fields.
 */
public final class FavoritePods {

	static Map favoritePods = new HashMap();

	public static boolean removeFavorite(IpodUID uid)	{

		// An unknown pod returns false and leaves the stored setting alone.
		boolean result = (favoritePods.remove(uid) != null);

		if (result) {
			StringBuilder sb = new StringBuilder();
			for (Iterator<Map<String, String>> it = favoritePods.values().iterator(); it.hasNext();) {
				Map<String, String> mapPA = it.next();
				Set<Map.Entry<String, String>> se = mapPA.entrySet();
				for (Iterator<Map.Entry<String, String>> its = se.iterator(); its.hasNext();) {
					Map.Entry<String, String> me = its.next();
					// Each entry is written as key=value=value; entries end with ';' and each pod
					// ends with ','.
					sb.append(me.getKey() + "=" + me.getValue());
					sb.append("=");
					sb.append(me.getValue());
					sb.append(';');
				}
				sb.append(',');
			}
			Configuration.instance().put_if_different("PREFS_KEY_STR_POD_FAVORITE_LIST", sb.toString());
		}

		return result;

	}

}
