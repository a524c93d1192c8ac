package org.solmerio.lib.commons.lang;

import java.util.function.IntSupplier;

/** Utility methods for objects. */
public class ObjectUtils {

	/**
	 * Returns the first non-zero result of the comparisons (evaluated in
	 * order, lazily), or 0 if all are 0.
	 */
	public static int compareInOrder(IntSupplier[] comparisons) {
		for (IntSupplier comparison : comparisons) {
			int result = comparison.getAsInt();
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
