package org.solmerio.lib.commons.collections;

/** A pair of two values that may be changed. */
public class Pair<S, T> extends ImmutablePair<S, T> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public Pair(S first, T second) {
		super(first, second);
	}

	/** Creates a pair (shorthand for the constructor with type inference). */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** Sets the second value. */
	public void setSecond(T second) {
		this.second = second;
	}
}
