package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * Computes the completions of a query typed so far: attribute names where an
 * attribute is expected, values of the attribute after a comparison operator.
 * An unfinished word at the end is the prefix of the completions and is
 * replaced by them.
 */
public class QueryAutocompletionHelper {

	/** Tokens after which a value follows. */
	private static final Set<EQueryTokenType> VALUE_PREDECESSORS = EnumSet.of(EQueryTokenType.EQUALS,
			EQueryTokenType.SMALLER_THAN, EQueryTokenType.GREATER_THAN, EQueryTokenType.SMALLER_THAN_OR_EQUAL,
			EQueryTokenType.GREATER_THAN_OR_EQUAL, EQueryTokenType.LIKE, EQueryTokenType.COMMA,
			EQueryTokenType.BRACKET_OPEN);

	/** Tokens after which an attribute follows. */
	private static final Set<EQueryTokenType> ATTRIBUTE_PREDECESSORS = EnumSet.of(EQueryTokenType.AND,
			EQueryTokenType.OR, EQueryTokenType.NOT, EQueryTokenType.PAREN_OPEN);

	/** The suggestions. */
	private final List<String> suggestions;

	/** Number of characters at the end of the query that the suggestions replace. */
	private final int completionRemovalSize;

	/** Constructor. */
	public QueryAutocompletionHelper(QueryAutocompleterBase autocompleter, String query) throws QueryParsingException {
		List<QueryToken> tokens = new ArrayList<>(QueryLexer.tokenize(query));
		String prefix = "";
		if (!tokens.isEmpty() && !query.isEmpty() && !Character.isWhitespace(query.charAt(query.length() - 1))) {
			QueryToken last = tokens.get(tokens.size() - 1);
			if (last.getType() == EQueryTokenType.LITERAL) {
				prefix = last.getText();
				tokens.remove(tokens.size() - 1);
			}
		}
		completionRemovalSize = prefix.length();
		QueryToken previous = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
		if (previous == null || ATTRIBUTE_PREDECESSORS.contains(previous.getType())) {
			suggestions = new ArrayList<>(autocompleter.getAttributesStartingWith(prefix));
		} else if (VALUE_PREDECESSORS.contains(previous.getType())) {
			String attribute = findComparedAttribute(tokens);
			suggestions = attribute == null ? new ArrayList<>()
					: new ArrayList<>(autocompleter.getValuesStartingWith(attribute, prefix));
		} else {
			suggestions = Collections.emptyList();
		}
	}

	/** Returns the attribute of the comparison the tokens end in, <code>null</code> if there is none. */
	private static String findComparedAttribute(List<QueryToken> tokens) {
		for (int i = tokens.size() - 1; i > 0; i--) {
			EQueryTokenType type = tokens.get(i).getType();
			if (type != EQueryTokenType.COMMA && type != EQueryTokenType.BRACKET_OPEN
					&& type != EQueryTokenType.LITERAL && type != EQueryTokenType.IN
					&& !VALUE_PREDECESSORS.contains(type)) {
				return null;
			}
			if ((VALUE_PREDECESSORS.contains(type) && type != EQueryTokenType.COMMA
					&& type != EQueryTokenType.BRACKET_OPEN) || type == EQueryTokenType.IN) {
				QueryToken attribute = tokens.get(i - 1);
				return attribute.getType() == EQueryTokenType.LITERAL ? attribute.getText() : null;
			}
		}
		return null;
	}

	/** Returns the suggestions. */
	public List<String> getSuggestions() {
		return suggestions;
	}

	/** Returns the number of characters at the end of the query that the suggestions replace. */
	public int getCompletionRemovalSize() {
		return completionRemovalSize;
	}
}
