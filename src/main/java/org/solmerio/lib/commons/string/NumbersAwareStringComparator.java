package org.solmerio.lib.commons.string;

import java.util.Comparator;

/**
 * Compares strings so that runs of digits compare by their numeric value,
 * e.g. "v2" before "v10"; other characters compare as usual.
 */
public class NumbersAwareStringComparator implements Comparator<String> {

	/** The instance. */
	public static final NumbersAwareStringComparator INSTANCE = new NumbersAwareStringComparator();

	/** {@inheritDoc} */
	@Override
	public int compare(String first, String second) {
		int i = 0;
		int j = 0;
		while (i < first.length() && j < second.length()) {
			char a = first.charAt(i);
			char b = second.charAt(j);
			if (Character.isDigit(a) && Character.isDigit(b)) {
				int endA = endOfDigits(first, i);
				int endB = endOfDigits(second, j);
				String numberA = stripLeadingZeros(first.substring(i, endA));
				String numberB = stripLeadingZeros(second.substring(j, endB));
				if (numberA.length() != numberB.length()) {
					return Integer.compare(numberA.length(), numberB.length());
				}
				int result = numberA.compareTo(numberB);
				if (result != 0) {
					return result;
				}
				i = endA;
				j = endB;
			} else {
				if (a != b) {
					return Character.compare(a, b);
				}
				i++;
				j++;
			}
		}
		return Integer.compare(first.length() - i, second.length() - j);
	}

	/** Returns the index after the run of digits starting at the index. */
	private static int endOfDigits(String text, int index) {
		while (index < text.length() && Character.isDigit(text.charAt(index))) {
			index++;
		}
		return index;
	}

	/** Removes leading zeros (keeping one digit). */
	private static String stripLeadingZeros(String number) {
		int index = 0;
		while (index < number.length() - 1 && number.charAt(index) == '0') {
			index++;
		}
		return number.substring(index);
	}
}
