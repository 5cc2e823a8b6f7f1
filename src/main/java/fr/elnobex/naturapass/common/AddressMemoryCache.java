/*
 * Synchronized map from a key to a softly held address string, which the garbage collector may
 * clear.
 */
package fr.elnobex.naturapass.common;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AddressMemoryCache {
	private Map<String, SoftReference<String>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<String>>());

	/**
	 * Null means either an unknown key or a cleared reference.
	 */
	public String get(String Lat) {
		if (!cache.containsKey(Lat))
			return null;
		SoftReference<String> ref = cache.get(Lat);
		return ref.get();
	}

	public void put(String Lat, String address) {
		cache.put(Lat, new SoftReference<String>(address));
	}

	public void clear() {
		cache.clear();
	}
}
