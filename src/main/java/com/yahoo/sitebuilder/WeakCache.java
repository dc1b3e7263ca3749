package com.yahoo.sitebuilder;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A cache whose values are held only weakly: an entry lasts as long as something else still
 * holds its value. Safe for use from several threads.
 */
public class WeakCache<K,V>
{
	private HashMap<K,WeakReference<V>> map = new HashMap<K,WeakReference<V>>();

	/**
	 * @return the cached value, or null if there is none or it has been collected
	 */
	public synchronized V get(K key)
	{
		WeakReference<V> ref = map.get(key);
		return ref != null ? ref.get() : null;
	}

	/**
	 * Entries whose values have been collected are dropped first.
	 *
	 * @return the previous value for the key, null for no value
	 */
	public synchronized V put(K key, V value)
	{
		map.values().removeIf(ref -> ref.get() == null);
		WeakReference<V> old = map.put(key, new WeakReference<V>(value));
		return old != null ? old.get() : null;
	}
}
