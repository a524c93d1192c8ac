package org.solmerio.engine.index.base;

import java.util.List;

/** Filters the entries read from an {@link ITimestampedIndex}. */
public interface ITimestampFilter<T> {

	/** Returns the entries that pass the filter. */
	List<? extends T> filter(List<? extends T> entries);
}
