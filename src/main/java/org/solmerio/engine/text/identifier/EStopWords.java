package org.solmerio.engine.text.identifier;

import org.apache.lucene.analysis.en.EnglishAnalyzer;

/**
 * Sets of stop words: words too common to be worth indexing.
 */
public enum EStopWords {

	/** English stop words (Lucene's default English stop set). */
	ENGLISH;

	/** Returns whether the word is a stop word (in any case). */
	public boolean isStopWord(String word) {
		return EnglishAnalyzer.getDefaultStopSet().contains(word.toLowerCase());
	}
}
