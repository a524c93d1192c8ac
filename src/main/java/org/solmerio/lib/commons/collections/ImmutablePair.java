package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Objects;

/** A pair of two values that cannot be changed through this type. */
public class ImmutablePair<S, T> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The first value. */
	protected S first;

	/** The second value. */
	protected T second;

	/** Constructor. */
	public ImmutablePair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ImmutablePair)) {
			return false;
		}
		ImmutablePair<?, ?> pair = (ImmutablePair<?, ?>) other;
		return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}
}
