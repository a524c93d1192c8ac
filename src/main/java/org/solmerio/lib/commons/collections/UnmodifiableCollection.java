package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A read-only view of a collection. All changing methods throw an
 * {@link UnsupportedOperationException}.
 */
public class UnmodifiableCollection<E> implements Collection<E>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The wrapped collection. */
	protected final Collection<E> collection;

	/** Constructor. */
	public UnmodifiableCollection(Collection<E> collection) {
		CCSMAssert.isNotNull(collection, "Underlying collection may not be null");
		this.collection = collection;
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return collection.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return collection.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(Object o) {
		return collection.contains(o);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<E> iterator() {
		return Collections.unmodifiableCollection(collection).iterator();
	}

	/** {@inheritDoc} */
	@Override
	public Object[] toArray() {
		return collection.toArray();
	}

	/** {@inheritDoc} */
	@Override
	public <T> T[] toArray(T[] a) {
		return collection.toArray(a);
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsAll(Collection<?> c) {
		return collection.containsAll(c);
	}

	/** Operation is not supported. */
	@Override
	public boolean add(E e) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UnmodifiableCollection) {
			return collection.equals(((UnmodifiableCollection<?>) obj).collection);
		}
		return collection.equals(obj);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return collection.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return collection.toString();
	}
}
