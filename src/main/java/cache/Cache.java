package cache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 离线用户的数据缓存，按接收者的code保存。
 */
public class Cache {
	private static HashMap<String, ArrayList<String>> cache;

	public static synchronized HashMap<String, ArrayList<String>> getCache() {
		if (cache == null) {
			cache = new HashMap<String, ArrayList<String>>();
		}
		return cache;
	}

	/**
	 * 返回该用户缓存数据的副本，没有数据时返回null。
	 */
	public static synchronized ArrayList<String> getList(String code) {
		ArrayList<String> list = getCache().get(code);
		if (list == null) {
			return null;
		}
		return new ArrayList<String>(list);
	}

	public static synchronized void addData(String code, String data) {
		ArrayList<String> list = getCache().get(code);
		if (list == null) {
			list = new ArrayList<String>();
			getCache().put(code, list);
		}
		list.add(data);
	}

	public static synchronized void RemoveData(String code, String data) {
		ArrayList<String> list = getCache().get(code);
		if (list != null) {
			list.remove(data);
			if (list.isEmpty()) {
				getCache().remove(code);
			}
		}
	}
}
