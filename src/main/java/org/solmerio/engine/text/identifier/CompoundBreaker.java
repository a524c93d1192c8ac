package org.solmerio.engine.text.identifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Breaks compound identifiers into their words: at underscores, dashes, dots, digits and case
 * changes (<code>parseHTTPRequest_v2</code> gives <code>parse, HTTP, Request, v</code>).
 */
public class CompoundBreaker {

	/** Returns the words of the compound. */
	public static List<String> breakCompound(String compound) {
		List<String> words = new ArrayList<>();
		for (String part : compound.split("[^\\p{L}]+")) {
			for (String word : part.split("(?<=\\p{Ll})(?=\\p{Lu})|(?<=\\p{Lu})(?=\\p{Lu}\\p{Ll})")) {
				if (!word.isEmpty()) {
					words.add(word);
				}
			}
		}
		return words;
	}
}
