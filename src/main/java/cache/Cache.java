/*
 * Holds undelivered strings per recipient code in one static map shared by every caller. Adding
 * creates a list on first use. Removing deletes a list once it empties, so getList returns null
 * rather than an empty list.
 */
package cache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 离线用户的数据缓存，按接收者的code保存。
 */
public class Cache {
	private static final HashMap<String, ArrayList<String>> cache = new HashMap<String, ArrayList<String>>();

	/**
	 * Hands out the live map itself, outside the lock the other methods take.
	 */
	public static HashMap<String, ArrayList<String>> getCache() {
		return cache;
	}

	/**
	 * 返回该用户缓存数据的副本，没有数据时返回null。
	 */
	public static synchronized ArrayList<String> getList(String code) {
		ArrayList<String> list = cache.get(code);
		if (list == null) {
			return null;
		}
		// The copy lets callers iterate while other threads add or remove entries.
		return new ArrayList<String>(list);
	}

	public static synchronized void addData(String code, String data) {
		ArrayList<String> list = cache.get(code);
		if (list == null) {
			list = new ArrayList<String>();
			cache.put(code, list);
		}
		list.add(data);
	}

	public static synchronized void RemoveData(String code, String data) {
		ArrayList<String> list = cache.get(code);
		if (list != null) {
			// Removes only the first equal entry, so duplicate data needs one call each.
			list.remove(data);
			if (list.isEmpty()) {
				cache.remove(code);
			}
		}
	}
}
