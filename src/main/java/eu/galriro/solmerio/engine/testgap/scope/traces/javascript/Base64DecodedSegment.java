/*
 * Holds one decoded source map segment: a generated column plus an original file index, line and
 * column, built from four ints or from the first four entries of a list. Equality and hashing look
 * only at the file index and the original line, so segments that point into the same original line
 * compare equal whatever their columns are.
 */
package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base64 decoded mapping segment of a source map.
 */
public class Base64DecodedSegment implements Serializable {

	private static final long serialVersionUID = 1L;

	private int generatedColumnOffset;
	private int originalFileIndex;
	private int originalLineNumber;
	private int originalColumnOffset;

	/**
	 * constructor that takes 4 decoded integer values
	 */
	public Base64DecodedSegment(int generatedColumn, int originalFileIndex, int originalLineNumber,
			int originalColumnOffset) {
		generatedColumnOffset = generatedColumn;
		this.originalFileIndex = originalFileIndex;
		this.originalLineNumber = originalLineNumber;
		this.originalColumnOffset = originalColumnOffset;
	}

	/**
	 * constructor that takes a list of 4 decoded integer values
	 */
	public Base64DecodedSegment(ArrayList<Integer> decodedValues) {
		// The list must hold at least four values, and any entries after the fourth are ignored.
		CCSMAssert.isTrue(decodedValues.size() >= 4,
				"Could not initialize Base64DecodedSegment object! The provided list of " +
						"decoded values did not contain at least 4 values.");

		generatedColumnOffset = decodedValues.get(0);
		originalFileIndex = decodedValues.get(1);
		originalLineNumber = decodedValues.get(2);
		originalColumnOffset = decodedValues.get(3);
	}

	public int getGeneratedColumnOffset() {
		return generatedColumnOffset;
	}

	public int getOriginalFileIndex() {
		return originalFileIndex;
	}

	public int getOriginalLineNumber() {
		return originalLineNumber;
	}

	public int getOriginalColumnOffset() {
		return originalColumnOffset;
	}

	@Override
	public String toString() {
		// Prints the fields in list order, for example "[3,0,10,4]".
		return "[" + generatedColumnOffset + "," + originalFileIndex + "," + originalLineNumber +
				"," + originalColumnOffset + "]";
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Base64DecodedSegment)) {
			return false;
		}
		Base64DecodedSegment others = (Base64DecodedSegment) other;
		if (this.originalFileIndex == others.getOriginalFileIndex() && this.originalLineNumber == others.getOriginalLineNumber()) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal segments always share a hash.
		return Objects.hash(originalFileIndex, originalLineNumber);
	}
}
