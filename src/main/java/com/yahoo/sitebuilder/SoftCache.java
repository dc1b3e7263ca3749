package com.yahoo.sitebuilder;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A cache that uses soft references so the JVM can reclaim objects 
 * when memory gets low.
 *
 * Note - the get() method is blocking: it can take a while to generate
 * the requested object.
 */
public class SoftCache<K,V> {
	/**
	 * All times are in milliseconds. A strong ref is kept 5 s after the last hit, sweeps run at
	 * most every 5 s, and entries unused for 5 minutes are dropped even if not collected.
	 */
	public static final int STRONG_REF_DURATION = 5 * 1000;
	public static final int CHECK_INTERVAL      = 5 * 1000;
	public static final int DEFAULT_MAX         = 100;
	public static final int MAX_AGE             = 5 * 60 * 1000;
	
	// hash map of keys -> SoftValues
	private Map<K,SoftValue<K,V>> map = new HashMap<K,SoftValue<K,V>>();
	
	// maximum number of cache entries
	protected int max;
	
	// soft references are pushed into this queue
	protected ReferenceQueue<V> queue = new ReferenceQueue<V>();
	
	// when disabled, get/put won't access the cache and the
	// GC won't be given any references to hold on to
	protected boolean enabled = true;
	
	// the time that dead and expired references were last cleared out
	protected long lastCheckTime;
	
	/**
	 * Soft wrapper for the separated key and value. The value is
	 * what is turned into a soft reference that will get GCed when
	 * the GC feels the need. This reference is pushed into a queue
	 * so that when the value dies, the key can be removed from 
	 * the map.
	 */
	private static class SoftValue<K,V> extends SoftReference<V> {
		// keep track of this because dead soft refs in the queue
		// will only contain the object they reference, not the key 
		// that will cause them to be removed from the map, the SoftValue
		// will be the thing in the map so we must retrieve the stored
		// key
		K key;
		
		// a strong ref that will keep our soft cache value from going away
		// immediately
		Object strongRef; 
		
		// the last time we got this value
		long lastReferenced;
		
		/**
		 * The strong ref pins the value until a sweep finds it older than STRONG_REF_DURATION.
		 * After that only the soft ref holds it.
		 */
		SoftValue(K key, V v, ReferenceQueue<V> queue) {
			super(v, queue);
			this.key = key;
			this.strongRef = v;
			this.lastReferenced = System.currentTimeMillis();
		}
	}

	public SoftCache() {
		this(DEFAULT_MAX);
	}
	
	public SoftCache(int max) {
		this.max = max;
	}
	
	/**
	 * Puts an object into the cache. Cache size limits are enforced
	 * so the put can be ignored.
	 * 
	 * @return the previous value for the key, null for no value
	 */
	public synchronized V put(K key, V value) {
		// A put is silently dropped when disabled or when size >= max. This holds even when
		// replacing an existing key, and null is then returned. With max 100, a 101st distinct key
		// is not cached.
		if (!this.enabled || (map.size() >= max)) {
			return null;
		}

		// always replace the old, there will be a recently referenced pushed
		// from the get
		SoftValue<K,V> old = map.put(key, new SoftValue<K,V>(key, value, queue));
		// The old value may already have been collected, so null can also mean that.
		return old!=null ? old.get() : null;
	}
	
	/**
	 * Generate the object for this key. Return null to not cache a value
	 * or override {@link #put} 
	 */
	protected V generate(K key) {
		return null;
	}
	
	protected SoftValue<K,V> getSoftValue(K key) {
		return map.get(key);
	}
	
	/**
	 * The lock is released while generate runs, so two threads can generate the same key and the
	 * later put wins. A null result is not cached, so it is regenerated on the next get.
	 */
	public V get(K key) {
		synchronized (this) {
			clearDeadRefs();
			
			SoftValue<K,V> ref = getSoftValue(key);
			V value = (ref!=null ? ref.get() : null);
			if (value != null) {
				// A hit refreshes the timestamp and restores the strong ref, pinning the value for
				// another STRONG_REF_DURATION.
				ref.lastReferenced = System.currentTimeMillis();
				ref.strongRef = value;
				return value;
			}
		}
		
		// generated outside the lock since it can take a while
		V value = generate(key);

		synchronized(this) {
			if (value != null) {
				put(key, value);
			}
		}
		return value;
	}
	
	/**
	 * Callers hold the lock. Collected entries are removed first, then at most one age sweep runs
	 * per CHECK_INTERVAL.
	 */
	protected void clearDeadRefs() {
		SoftValue<K,V> dead;
		while ((dead=(SoftValue<K,V>)queue.poll()) != null) {
			if (map.get(dead.key) == dead) {
				map.remove(dead.key);
			}
		}
		
		long t = System.currentTimeMillis();
		if (t-lastCheckTime>CHECK_INTERVAL) {
			lastCheckTime = t;
			Iterator<Map.Entry<K,SoftValue<K,V>>> i = map.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<K,SoftValue<K,V>> e = i.next();
				SoftValue<K,V> ref = e.getValue();
				long age = t - ref.lastReferenced;
				// An entry last hit 6 s ago loses its strong ref but stays; one hit 301 s ago is
				// removed.
				if (age>STRONG_REF_DURATION && ref.strongRef!=null) {
					ref.strongRef = null;
				} 
				if (age > MAX_AGE) {
					i.remove();
				}
			}
		}
	}
	
	public synchronized void clear() {
		map.clear();
	}
	
	public int size() {
		return map.size();
	}
	
	/**
	 * Returns whether or not caching is actualy occurring.
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Sets whether or not caching is enabled. Disabling causes the cache to be cleared
	 * so strong references from entries are not left around.
	 */
	public synchronized void setEnabled(boolean b) {
		// Clearing first drops the strong refs held by entries.
		clear();
		this.enabled = b;
	}
}
