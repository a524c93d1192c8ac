package org.solmerio.lib.commons.collections;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/** A set that compares its elements by identity (==) instead of equals. */
public class IdentityHashSet<E> extends AbstractSet<E> {

	/** The elements (as keys). */
	private final IdentityHashMap<E, Boolean> map = new IdentityHashMap<>();

	/** {@inheritDoc} */
	@Override
	public boolean add(E element) {
		return map.put(element, Boolean.TRUE) == null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object element) {
		return map.containsKey(element);
	}

	/** {@inheritDoc} */
	@Override
	public boolean remove(Object element) {
		return map.remove(element) != null;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return map.size();
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		map.clear();
	}
}
