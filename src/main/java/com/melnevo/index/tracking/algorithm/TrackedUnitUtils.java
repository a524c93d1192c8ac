package com.melnevo.index.tracking.algorithm;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;

/** Utility methods for {@link TrackedUnit}s. */
public class TrackedUnitUtils {

	/** Splits the content of the given element into units: its tokens, comments excluded. */
	public static List<TrackedUnit> splitElementIntoUnits(TokenElementInfo element) {
		List<TrackedUnit> units = new ArrayList<>();
		for (IToken token : element.getTokens()) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				units.add(new TrackedUnit(token.getText(), token.getOffset(), token.getEndOffset(),
						token.getLineNumber() + 1));
			}
		}
		return units;
	}

	/** Appends the texts of the given units, separated by spaces, optionally each with its offsets. */
	public static void appendUnits(List<TrackedUnit> units, StringBuilder builder, boolean withOffsets) {
		for (TrackedUnit unit : units) {
			builder.append(' ').append(unit.getText());
			if (withOffsets) {
				builder.append('[').append(unit.getStartOffset()).append('-').append(unit.getEndOffset()).append(']');
			}
		}
	}

	/** Returns the texts of the given units joined by spaces. */
	public static String toText(List<TrackedUnit> units) {
		StringBuilder builder = new StringBuilder();
		appendUnits(units, builder, false);
		return builder.toString();
	}
}
