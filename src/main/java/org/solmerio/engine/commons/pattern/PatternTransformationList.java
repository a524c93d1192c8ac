package org.solmerio.engine.commons.pattern;

import java.util.ArrayList;

import org.solmerio.lib.commons.string.RegexReplacement;

/** Regular expression replacements that are applied to strings in order. */
public class PatternTransformationList extends ArrayList<RegexReplacement> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Returns the string with all replacements applied. */
	public String applyTransformation(String text) {
		for (RegexReplacement replacement : this) {
			text = replacement.apply(text);
		}
		return text;
	}
}
