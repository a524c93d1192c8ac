package com.melnevo.index.search;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;

/**
 * Standard analyzer for commit messages. Splits only at whitespace and keeps
 * most of the text as is.
 * 
 */
public class CommitMessageAnalyzer extends Analyzer {

	/**
	 * Filter that removes punctuation characters at the ends of tokens
	 * 
	 */
	private class PunctuationFilter extends TokenFilter {

		/** Attribute for accessing the token text. */
		private final CharTermAttribute termAttribute;

		/** List of punctuation characters to remove at token ends. */
		private final char[] punctuationCharacters = { '.', ',', ':', ';', '?', '!', '"', '\'' };

		/** Public constructor. */
		public PunctuationFilter(TokenStream input) {
			super(input);
			termAttribute = addAttribute(CharTermAttribute.class);
			// binarySearch in shouldBeRemoved requires the array to be sorted.
			Arrays.sort(punctuationCharacters);
		}

		/** {@inheritDoc} */
		@Override
		public boolean incrementToken() throws IOException {
			if (!input.incrementToken()) {
				return false;
			}

			char[] buffer = termAttribute.buffer();
			int bufferLength = termAttribute.length();

			// Only one trailing character is removed, so "done?!" becomes "done?". A token made of
			// a single punctuation character is still returned, with empty text.
			if (bufferLength >= 1
					&& shouldBeRemoved(buffer[bufferLength - 1])) {
				termAttribute.setLength(bufferLength - 1);
			}
			return true;
		}

		/**
		 * Returns whether the given character should removed if it is located at the end
		 * of a token.
		 */
		private boolean shouldBeRemoved(char c) {
			return Arrays.binarySearch(punctuationCharacters, c) >= 0;
		}

	}

	/** {@inheritDoc} */
	@SuppressWarnings("resource")
	@Override
	protected TokenStreamComponents createComponents(String arg0, Reader reader) {
		final Tokenizer tokenStream = new WhitespaceTokenizer(Version.LUCENE_43, reader);
		TokenStream result = tokenStream;
		// Stop words are matched after punctuation stripping and lowercasing, so "The." is dropped
		// just like "the".
		result = new PunctuationFilter(result);
		result = new StandardFilter(Version.LUCENE_43, result);
		result = new LowerCaseFilter(Version.LUCENE_43, result);
		result = new StopFilter(Version.LUCENE_43, result, StopAnalyzer.ENGLISH_STOP_WORDS_SET);

		// The whitespace tokenizer is the source, and the filter chain is the resulting stream.
		return new TokenStreamComponents(tokenStream, result);
	}

}
