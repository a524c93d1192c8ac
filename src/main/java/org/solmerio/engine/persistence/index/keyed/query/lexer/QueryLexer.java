package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Lexer used to split queries of type {@link QueryToken}.
 * <p>
 * Relies on standard JFlex-generated lexer {@link GeneratedQueryLexer}.
 * <p>
 * Any non-valid syntax of the query will cause a {@link QueryParsingException}.
 */
public class QueryLexer {

	/** Tokenize provided query. */
	public static List<QueryToken> tokenize(String query) throws QueryParsingException {
		List<QueryToken> tokens = new ArrayList<>();

		GeneratedQueryLexer lexer = new GeneratedQueryLexer(new StringReader(query));
		try {
			QueryToken token;
			// A null token marks the end of input.
			while ((token = lexer.yyGetNextToken()) != null) {
				tokens.add(token);
			}
		} catch (IOException e) {
			// A StringReader reads only from memory, so an IOException is not expected.
			CCSMAssert.fail("May not happen as we work in memory!");
		} catch (QueryParsingException e) {
			// The new exception wraps the lexer's error as its cause and carries no tokens.
			throw new QueryParsingException("Could not tokenize query: " + query, e);
		}

		return tokens;
	}

}
