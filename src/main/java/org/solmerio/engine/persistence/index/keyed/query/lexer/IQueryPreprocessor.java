package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;

/** A preprocessor transforming query tokens. */
public interface IQueryPreprocessor {

	/**
	 * Preprocess provided query tokens. Query tokens which should be replaced by
	 * multiple other tokens can now be replaced by a list.
	 * 
	 * @return replacement tokens. If any token should be replaced by multiple
	 *         different tokens, replacement should no longer be 1:1.
	 */
	List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException;
	
	/** Creates a preprocessor which does nothing. */
	public static IQueryPreprocessor empty() {
		// Returns the very list it received, so callers must not expect a fresh copy.
		return tokens -> tokens;
	}

}
