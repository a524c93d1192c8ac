package org.solmerio.engine.commons;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/** A list of regular expression replacements that are applied to strings in order. */
public class StringTransformation implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The patterns and their replacements. */
	private final PairList<Pattern, String> replacements = new PairList<>();

	/** Constructor for no replacements. */
	public StringTransformation() {
		// empty
	}

	/** Constructor. */
	public StringTransformation(PairList<Pattern, String> replacements) {
		this.replacements.addAll(replacements);
	}

	/**
	 * Adds a replacement.
	 * 
	 * @throws SolmeRioException
	 *             if the regular expression is invalid.
	 */
	public void add(String regex, String replacement) throws SolmeRioException {
		replacements.add(CommonUtils.compilePattern(regex), replacement);
	}

	/** Returns whether there are replacements. */
	public boolean containsTransformations() {
		return !replacements.isEmpty();
	}

	/** Returns the string with all replacements applied. */
	public String apply(String text) {
		for (int i = 0; i < replacements.size(); i++) {
			text = replacements.getFirst(i).matcher(text).replaceAll(replacements.getSecond(i));
		}
		return text;
	}
}
