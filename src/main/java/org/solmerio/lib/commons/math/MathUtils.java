package org.solmerio.lib.commons.math;

import java.util.Collection;

/** Utility methods for numbers. */
public class MathUtils {

	/** Returns the largest value (Double.NEGATIVE_INFINITY for no values). */
	public static double max(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).max().orElse(Double.NEGATIVE_INFINITY);
	}

	/** Returns the smallest value (Double.POSITIVE_INFINITY for no values). */
	public static double min(Collection<? extends Number> values) {
		return values.stream().mapToDouble(Number::doubleValue).min().orElse(Double.POSITIVE_INFINITY);
	}
}
