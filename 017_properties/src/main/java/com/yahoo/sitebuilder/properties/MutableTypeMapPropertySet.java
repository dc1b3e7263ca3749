/*
 * Adds per-name integer types to the map-backed set, kept in a separate map where 0 is the
 * default.
 */
package com.yahoo.sitebuilder.properties;

import java.util.HashMap;
import java.util.Map;

public class MutableTypeMapPropertySet extends MapPropertySet implements
		MutableTypePropertySet {
	private Map types = new HashMap();
	
	public MutableTypeMapPropertySet() {
		super();
	}

	public MutableTypeMapPropertySet(Map map) {
		super(map);
	}

	public int getType(String name) {
		Integer type = (Integer)this.types.get(name);
		if (type == null)
			return 0;
		else
			return type.intValue();
	}

	public void setType(String name, int type) {
		// Storing 0 removes the entry, so a type of 0 and an absent type are the same state.
		if (type == 0) {
			this.types.remove(name);
		} else {
			this.types.put(name, new Integer(type));
		}
	}
}
