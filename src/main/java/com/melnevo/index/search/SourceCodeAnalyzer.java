/*
 * Picks tokenization per field for file documents: the content field is split by
 * SourceCodeTokenStream for the file's language, and every other field becomes one lowercased
 * token.
 */
package com.melnevo.index.search;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

/**
 * Code search analyzer for source code.
 * 
 */
public class SourceCodeAnalyzer extends Analyzer {

	/** Language of the code. */
	private final ELanguage language;

	/** Constructor. */
	public SourceCodeAnalyzer(ELanguage language) {
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		// Matches by field name, so only a field named CONTENT_FIELD is scanned as code.
		if (CodeSearchSynchronizer.CONTENT_FIELD.equals(fieldName)) {
			return new TokenStreamComponents(new SourceCodeTokenStream(language, reader));
		}
		// The whole value becomes one token, so path, name and language match only as complete
		// lowercased strings.
		Tokenizer tokenizer = new KeywordTokenizer(reader);
		return new TokenStreamComponents(tokenizer, new LowerCaseFilter(Version.LUCENE_43, tokenizer));
	}
}
