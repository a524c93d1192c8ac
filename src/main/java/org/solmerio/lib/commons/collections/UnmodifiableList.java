package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A read-only view of a list. All changing methods throw an
 * {@link UnsupportedOperationException}.
 */
public class UnmodifiableList<E> extends UnmodifiableCollection<E> implements List<E>, RandomAccess {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The wrapped list. */
	private final List<E> list;

	/** Constructor. */
	public UnmodifiableList(List<E> list) {
		super(list);
		this.list = list;
	}

	/** {@inheritDoc} */
	@Override
	public E get(int index) {
		return list.get(index);
	}

	/** {@inheritDoc} */
	@Override
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	/** {@inheritDoc} */
	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	/** {@inheritDoc} */
	@Override
	public ListIterator<E> listIterator() {
		return Collections.unmodifiableList(list).listIterator();
	}

	/** {@inheritDoc} */
	@Override
	public ListIterator<E> listIterator(int index) {
		return Collections.unmodifiableList(list).listIterator(index);
	}

	/** {@inheritDoc} */
	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		return new UnmodifiableList<>(list.subList(fromIndex, toIndex));
	}

	/** Operation is not supported. */
	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public E set(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException();
	}

	/** Operation is not supported. */
	@Override
	public E remove(int index) {
		throw new UnsupportedOperationException();
	}
}
