package org.solmerio.lib.commons.collections;

import java.util.Set;

/**
 * A read-only view of a set. All changing methods throw an
 * {@link UnsupportedOperationException}.
 */
public class UnmodifiableSet<E> extends UnmodifiableCollection<E> implements Set<E> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnmodifiableSet(Set<E> set) {
		super(set);
	}
}
