package org.solmerio.engine.commons.node;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** The keys of the values of a tree that are shown, in order; kept at the root of the tree. */
public class DisplayList {

	/** Key of the display list at the root. */
	public static final String KEY = "display list";

	/** The keys. */
	private final List<String> keys = new ArrayList<>();

	/** Adds a key unless it is in the list. */
	public synchronized void addKey(String key) {
		if (!keys.contains(key)) {
			keys.add(key);
		}
	}

	/** Returns the keys. */
	public synchronized UnmodifiableList<String> getKeyList() {
		return CollectionUtils.asUnmodifiable(new ArrayList<>(keys));
	}
}
