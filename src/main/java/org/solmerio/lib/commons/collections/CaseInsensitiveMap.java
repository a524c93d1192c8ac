package org.solmerio.lib.commons.collections;

import java.util.Map;
import java.util.TreeMap;

/** A map with string keys that ignores the case of the keys. */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CaseInsensitiveMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	/** Constructor holding the entries of the map. */
	public CaseInsensitiveMap(Map<String, ? extends V> map) {
		this();
		putAll(map);
	}
}
