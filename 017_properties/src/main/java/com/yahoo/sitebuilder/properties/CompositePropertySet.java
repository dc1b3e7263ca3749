/*
 * Routes each property name to one of several delegate sets: the longest registered prefix that
 * begins the name picks the delegate, and that prefix is stripped before the call. A name with no
 * matching prefix goes to the base set, kept under the null key. Get, set and type calls all take
 * this route, so the sets should be registered before lookups.
 */
package com.yahoo.sitebuilder.properties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CompositePropertySet implements MutableTypePropertySet {
	/**
	 * HashMap permits the null key, which holds the base set. If no base set is registered and no
	 * prefix matches, get returns null here and the delegate call throws NullPointerException.
	 */
	private Map<String,PropertySet> propertySets = new HashMap<String,PropertySet>();

	public void setBasePropertySet(PropertySet basePropertySet) {
		this.propertySets.put(null, basePropertySet);
	}

	public void addPropertySet(String prefix, PropertySet ps) {
		if (prefix == null)
			throw new NullPointerException();
		// The trailing period stops the prefix "page." from matching a name like "pageTitle".
		if (!prefix.endsWith("."))
			throw new IllegalArgumentException("prefix must end with a period ('.')");
		this.propertySets.put(prefix, ps);
	}

	/**
	 * When one registered prefix starts with another, a name resolves to the set with the
	 * longest matching prefix.
	 */
	protected String findPropertySetPrefix(String s) {
		Iterator i = this.propertySets.entrySet().iterator();
		String best = null;
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry)i.next();
			String prefix = (String)e.getKey();
			// For the prefixes "page." and "page.header.", the name "page.header.color" matches
			// both, and the longer one wins, so its delegate receives "color".
			if (prefix != null && s.startsWith(prefix) && (best == null || prefix.length() > best.length()))
				best = prefix;
		}
		return best;
	}

	public String getProperty(String s) {
		if (s == null)
			throw new NullPointerException();
		String prefix = this.findPropertySetPrefix(s);
		if (prefix != null)
			s = s.substring(prefix.length());
		return this.propertySets.get(prefix).getProperty(s);
	}

	public void setProperty(String s, String value) {
		if (s == null)
			throw new NullPointerException();
		String prefix = this.findPropertySetPrefix(s);
		if (prefix != null)
			s = s.substring(prefix.length());
		this.propertySets.get(prefix).setProperty(s, value);
	}
	
	public int getType(String s) {
		if (s == null)
			throw new NullPointerException();
		String prefix = this.findPropertySetPrefix(s);
		if (prefix != null)
			s = s.substring(prefix.length());
		return this.propertySets.get(prefix).getType(s);
	}
	
	public void setType(String s, int type) {
		if (s == null)
			throw new NullPointerException();
		String prefix = this.findPropertySetPrefix(s);
		if (prefix != null)
			s = s.substring(prefix.length());
		PropertySet ps = this.propertySets.get(prefix);
		if (ps instanceof MutableTypePropertySet) {
			((MutableTypePropertySet)ps).setType(s, type);
		} else {
			// Only delegates that implement MutableTypePropertySet accept types.
			throw new ClassCastException("attempting to set type on non-mutable-type property");
		}
	}
}
