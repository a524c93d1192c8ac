package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.util.ArrayList;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base64 Variable-length quantity decoder for source map segments.
 */
class Base64VlqDecoder {

	/** Character codes bounding the Base64 digit ranges 'A'-'Z', 'a'-'z' and '0'-'9' */
	private static final int CAPITAL_A = 65, CAPITAL_Z = 90, SMALL_A = 97, SMALL_Z = 122, ZERO = 48, NINE = 57;

	private static final int PLUS_SIGN = 43, SLASH_SIGN = 47;
	private static final int SMALL_OFFSET = 26, NUMBER_OFFSET = 52;

	/**
	 * Each Base64 digit holds 5 data bits. The value 32 is the continuation flag, and
	 * VLQ_BASE_MASK is 31.
	 */
	private static final int VLQ_BASE_SHIFT = 5;
	private static final int VLQ_BASE = 1 << VLQ_BASE_SHIFT;
	private static final int VLQ_BASE_MASK = VLQ_BASE - 1;
	private static final int VLQ_CONTINUATION_BIT = VLQ_BASE;

	/**
	 * Decodes a Source Map string using Base64 VLQ.
	 * 
	 * @param mapping
	 *            VLQ encoded string
	 * @return Base64DecodedSegment object or null if the mapping is empty.
	 */
	public static Base64DecodedSegment decode(String mapping, int generatedColumnOffsetIncrement, int fileIndexIncrement,
			int originalLineNumberIncrement, int originalColumnOffsetIncrement) {
		// Empty segments, such as an empty generated line, yield null. Callers store that null in
		// the line list.
		if (mapping.isEmpty()) {
			return null;
		}

		// needs to be an array list, because VLQ can have an unknown number of values
		// (up to 5)
		ArrayList<Integer> decodedValues = new ArrayList<>();

		int shift = 0;

		int index = 0;
		int result = 0;

		while (index < mapping.length()) {
			do {
				// 1. From left to right, take the first unread character from mappings
				int digit = decodeCharCode(mapping.charAt(index++));
				if (digit == -1) {
					// This throws an Error rather than an Exception, so catch (Exception) handlers
					// do not see it.
					throw new Error("Invalid base64 digit: " + mapping.charAt(index - 1));
				}
				// 2. Take the least significant 5 bits of resulting number.
				boolean hasContinuationBit = (digit & VLQ_CONTINUATION_BIT) != 0;
				digit = digit & VLQ_BASE_MASK;

				// 3. Add one or more of the results to a list.
				result += digit << shift;
				shift += VLQ_BASE_SHIFT;

				// 4. If you converted a character to a number which had the most significant
				// bit set, additionally convert the next resulting number (i.e. repeat step 2).
				if (!hasContinuationBit)
					break;
			} while (true);

			// 5. Convert each remaining number in the list by shifting its bits to the
			// right.
			decodedValues.add(fromVLQSigned(result));

			// Reset for the next value in the same segment.
			shift = 0;
			result = 0;
		}

		// We are only interested in the first four values of each segment, because
		// they form the actual mapping.
		// The fifth one (if it exists) is the name offset.

		CCSMAssert.isTrue(decodedValues.size() >= 4, "Could not decode the source map! The provided list of " +
				"decoded values did not contain at least 4 values.");

		// since we used relative offsets for VLQ, we need to do an absolute
		// translation. That is why the 'Increment' values are needed.
		int incrementedValue = decodedValues.get(0) + generatedColumnOffsetIncrement;
		decodedValues.set(0, incrementedValue);

		incrementedValue = decodedValues.get(1) + fileIndexIncrement;
		decodedValues.set(1, incrementedValue);

		incrementedValue = decodedValues.get(2) + originalLineNumberIncrement;
		decodedValues.set(2, incrementedValue);

		incrementedValue = decodedValues.get(3) + originalColumnOffsetIncrement;
		decodedValues.set(3, incrementedValue);

		return new Base64DecodedSegment(decodedValues);
	}

	/** The lowest bit holds the sign, the remaining bits the absolute value. */
	private static int fromVLQSigned(int value) {
		// Example: 'D' is 3, which gives -1. 'C' is 2, which gives 1. 32 gives 16.
		boolean isNegative = (value & 1) == 1;
		int shifted = value >> 1;

		if (isNegative) {
			return -shifted;
		} else {
			return shifted;
		}
	}

	private static int decodeCharCode(int charCode) {
		if (charCode >= CAPITAL_A && charCode <= CAPITAL_Z) {
			return charCode - CAPITAL_A;
		}

		if (charCode >= SMALL_A && charCode <= SMALL_Z) {
			// Standard Base64 alphabet: 'a' is 26, '0' is 52, '+' is 62 and '/' is 63.
			return charCode - SMALL_A + SMALL_OFFSET;

		}

		if (charCode >= ZERO && charCode <= NINE) {
			return charCode - ZERO + NUMBER_OFFSET;
		}

		if (charCode == PLUS_SIGN) {
			return 62;
		}

		if (charCode == SLASH_SIGN) {
			return 63;
		}

		return -1;
	}
}
