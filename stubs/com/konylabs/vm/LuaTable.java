package com.konylabs.vm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host runtime's LuaTable: keeps its key-value pairs in the order they are set.
 */
public class LuaTable {

	private final Map<Object, Object> pairs = new LinkedHashMap<Object, Object>();

	public void setTable(Object key, Object value) {
		pairs.put(key, value);
	}

	public Object getTable(Object key) {
		return pairs.get(key);
	}

	@Override
	public String toString() {
		return pairs.toString();
	}
}
