package org.solmerio.lib.commons.algo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Tests the diff that finding tracking and refactoring detection rest on. */
public class DiffTest {

	/** Returns the positions of the delta. */
	private static int[] positions(Diff.Delta<?> delta) {
		int[] result = new int[delta.getSize()];
		for (int i = 0; i < result.length; i++) {
			result[i] = delta.getPosition(i);
		}
		return result;
	}

	/** The shortest script lists removals (old indexes) before insertions (new indexes), and it applies. */
	@Test
	public void testShortestDelta() {
		List<String> first = Arrays.asList("a", "b", "c", "d", "e");
		List<String> second = Arrays.asList("a", "x", "c", "e", "y");
		Diff.Delta<String> delta = Diff.computeDelta(first, second);
		assertArrayEquals(new int[] { -2, -4, 2, 5 }, positions(delta));

		List<String> result = new ArrayList<>(first);
		int removals = 0;
		while (removals < delta.getSize() && delta.getPosition(removals) < 0) {
			removals++;
		}
		for (int i = removals - 1; i >= 0; i--) {
			result.remove(-delta.getPosition(i) - 1);
		}
		for (int position : positions(delta)) {
			if (position > 0) {
				result.add(position - 1, second.get(position - 1));
			}
		}
		assertEquals(second, result);
		assertEquals(0, Diff.computeDelta(first, first).getSize());
	}

	/** A delta that reaches the maximum size is reported with at least that size. */
	@Test
	public void testMaximumSize() {
		List<Integer> first = Arrays.asList(1, 2, 3, 4, 5, 6);
		List<Integer> second = Arrays.asList(6, 5, 4, 3, 2, 1);
		assertTrue(Diff.computeDelta(first, second, 3).getSize() >= 3);
		assertEquals(2, Diff.computeDelta(first, Arrays.asList(1, 2, 4, 5, 6, 7), 3).getSize());
	}
}
