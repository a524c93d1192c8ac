package org.solmerio.engine.text.identifier;

import org.tartarus.snowball.SnowballProgram;
import org.tartarus.snowball.ext.EnglishStemmer;

/**
 * Stemmers of natural languages, reducing words to their stems.
 */
public enum EStemmer {

	/** English (Snowball's English stemmer). */
	ENGLISH;

	/** Returns the stem of the (lower-case) word. */
	public String stem(String word) {
		SnowballProgram stemmer = new EnglishStemmer();
		stemmer.setCurrent(word);
		stemmer.stem();
		return stemmer.getCurrent();
	}
}
