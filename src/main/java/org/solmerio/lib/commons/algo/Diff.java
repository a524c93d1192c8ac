package org.solmerio.lib.commons.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

/**
 * Computes the shortest edit script (removals and insertions) between two
 * lists, following Myers' O(ND) difference algorithm.
 */
public class Diff {

	/**
	 * The edit script between two lists. Each entry is a position: a negative
	 * value -(i+1) is the removal of index i of the first list; a positive value
	 * j+1 is the insertion of index j of the second list. All removals come
	 * first (ascending), then all insertions (ascending), so that applying them
	 * in order turns the first list into the second.
	 */
	public static class Delta<T> {

		/** The positions of the entries. */
		private final int[] positions;

		/** Constructor. */
		private Delta(int[] positions) {
			this.positions = positions;
		}

		/** Returns the number of entries (removals plus insertions). */
		public int getSize() {
			return positions.length;
		}

		/** Returns the position of the entry (see the class comment). */
		public int getPosition(int index) {
			return positions[index];
		}
	}

	/** Returns the delta between the lists, comparing elements with equals. */
	public static <T> Delta<T> computeDelta(List<T> first, List<T> second) {
		return computeDelta(first, second, Integer.MAX_VALUE);
	}

	/**
	 * Returns the delta between the lists, comparing elements with equals. If
	 * the shortest delta has maxSize entries or more, the returned delta has
	 * at least maxSize entries but need not be the shortest.
	 */
	public static <T> Delta<T> computeDelta(List<T> first, List<T> second, int maxSize) {
		return computeDelta(first, second, Objects::equals, maxSize);
	}

	/** Returns the delta between the lists, comparing elements with the predicate. */
	public static <T> Delta<T> computeDelta(List<T> first, List<T> second, BiPredicate<T, T> equality) {
		return computeDelta(first, second, equality, Integer.MAX_VALUE);
	}

	/** Computes the delta (see {@link #computeDelta(List, List, int)}). */
	private static <T> Delta<T> computeDelta(List<T> first, List<T> second, BiPredicate<T, T> equality,
			int maxSize) {
		int prefix = 0;
		while (prefix < first.size() && prefix < second.size()
				&& equality.test(first.get(prefix), second.get(prefix))) {
			prefix++;
		}
		int suffix = 0;
		while (suffix < first.size() - prefix && suffix < second.size() - prefix
				&& equality.test(first.get(first.size() - 1 - suffix), second.get(second.size() - 1 - suffix))) {
			suffix++;
		}
		List<T> a = first.subList(prefix, first.size() - suffix);
		List<T> b = second.subList(prefix, second.size() - suffix);

		List<Integer> removals = new ArrayList<>();
		List<Integer> insertions = new ArrayList<>();
		if (!editScript(a, b, equality, maxSize, prefix, removals, insertions)) {
			for (int i = 0; i < a.size(); i++) {
				removals.add(-(prefix + i + 1));
			}
			for (int j = 0; j < b.size(); j++) {
				insertions.add(prefix + j + 1);
			}
		}
		Collections.sort(removals, Collections.reverseOrder());
		Collections.sort(insertions);
		int[] positions = new int[removals.size() + insertions.size()];
		int index = 0;
		for (int position : removals) {
			positions[index++] = position;
		}
		for (int position : insertions) {
			positions[index++] = position;
		}
		return new Delta<>(positions);
	}

	/**
	 * Fills the shortest edit script of the lists into the removals and
	 * insertions (positions shifted by the offset). Returns false, leaving
	 * both empty, if it has maxSize entries or more.
	 */
	private static <T> boolean editScript(List<T> a, List<T> b, BiPredicate<T, T> equality, int maxSize,
			int offset, List<Integer> removals, List<Integer> insertions) {
		int n = a.size();
		int m = b.size();
		int max = n + m;
		// v[k + max] is the furthest x reached on diagonal k = x - y
		int[] v = new int[2 * max + 2];
		// trace.get(d) holds v for diagonals -d..d before step d
		List<int[]> trace = new ArrayList<>();
		int finalD = -1;
		for (int d = 0; d <= max && d < maxSize && finalD < 0; d++) {
			int[] snapshot = new int[2 * d + 1];
			System.arraycopy(v, max - d, snapshot, 0, 2 * d + 1);
			trace.add(snapshot);
			for (int k = -d; k <= d; k += 2) {
				int x;
				if (k == -d || (k != d && v[k - 1 + max] < v[k + 1 + max])) {
					x = v[k + 1 + max];
				} else {
					x = v[k - 1 + max] + 1;
				}
				int y = x - k;
				while (x < n && y < m && equality.test(a.get(x), b.get(y))) {
					x++;
					y++;
				}
				v[k + max] = x;
				if (x >= n && y >= m) {
					finalD = d;
					break;
				}
			}
		}
		if (finalD < 0) {
			return false;
		}

		int x = n;
		int y = m;
		for (int d = finalD; d > 0; d--) {
			int[] previous = trace.get(d);
			int k = x - y;
			int previousK;
			if (k == -d || (k != d && previous[k - 1 + d] < previous[k + 1 + d])) {
				previousK = k + 1;
			} else {
				previousK = k - 1;
			}
			int previousX = previous[previousK + d];
			int previousY = previousX - previousK;
			if (previousK == k + 1) {
				insertions.add(offset + previousY + 1);
			} else {
				removals.add(-(offset + previousX + 1));
			}
			x = previousX;
			y = previousY;
		}
		return true;
	}
}
