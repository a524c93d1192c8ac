package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for an autocompletion service. Implementations derive the possible
 * values for property completion.
 */
public abstract class QueryAutocompleterBase {

	/** Pattern matching identifiers that do not have to be escaped. */
	private static final Pattern VALID_IDENTIFIER_PATTERN = Pattern.compile("[\\p{L}\\p{Digit}-]+");

	/** Pattern matching characters that have to be escaped. */
	private static final Pattern ESCAPED_CHARACTER_PATTERN = Pattern.compile("['\\\\]");

	/**
	 * The maximal number of suggestions that should be sent in a response.
	 */
	protected final int maxSuggestions;

	/**
	 * Creates a new instance suggesting a maximal number of {@code maxSuggestions}.
	 */
	protected QueryAutocompleterBase(int maxSuggestions) {
		this.maxSuggestions = maxSuggestions;
	}

	/**
	 * Returns a list of the attribute names (columns) beginning with
	 * {@code prefix}.
	 * 
	 * @param prefix the prefix of the attribute name. This may be empty.
	 */
	protected abstract List<String> getAttributesStartingWith(String prefix);

	/**
	 * Returns a list of the values for {@code attributeName} starting with
	 * {@code prefix}.
	 * 
	 * @param attributeName the name of the attribute for which the values should be
	 *                      suggested.
	 * @param prefix        the prefix of the value. This may be empty.
	 */
	protected abstract List<String> getValuesStartingWith(String attributeName, String prefix);

	/**
	 * Returns the completion suggestions for the provided query.
	 */
	public AutocompletionResult getSuggestions(String query) {
		try {
			QueryAutocompletionHelper suggester = new QueryAutocompletionHelper(this, query);

			List<String> suggestions = suggester.getSuggestions();
			// Truncation comes before sorting, so the kept entries are the first ones in the
			// helper's order, not the alphabetically first.
			if (suggestions.size() > maxSuggestions) {
				// maxSuggestions must not be negative, or subList throws.
				suggestions = suggestions.subList(0, maxSuggestions);
			}

			// sort suggestions
			suggestions = CollectionUtils.sort(suggestions);

			// escape all suggestions if necessary
			suggestions = CollectionUtils.map(suggestions, QueryAutocompleterBase::escapeSuggestions);

			// Escaping comes after sorting, so the order follows the unescaped text.
			return new AutocompletionResult(suggestions, suggester.getCompletionRemovalSize());
		} catch (QueryParsingException e) {
			// Unparseable input gives no suggestions and removal size 0, so the query stays
			// unchanged.
			return new AutocompletionResult(Collections.emptyList(), 0);
		}
	}

	/**
	 * Escapes a suggestion if it contains any special characters. E.g. if the
	 * suggestion contains spaces, the returned suggestion will be enclosed in
	 * apostrophes.
	 */
	private static String escapeSuggestions(String value) {
		// Only letters, digits and hyphens pass unquoted; an empty value fails the "+" and becomes
		// ''.
		if (VALID_IDENTIFIER_PATTERN.matcher(value).matches()) {
			return value;
		}

		// Matcher.appendReplacement takes a StringBuffer here.
		StringBuffer buffer = new StringBuffer();

		buffer.append("'");

		Matcher matcher = ESCAPED_CHARACTER_PATTERN.matcher(value);
		while (matcher.find()) {
			// quoteReplacement stops the backslash from being read as a replacement escape, e.g.
			// "it's" becomes 'it\'s'.
			matcher.appendReplacement(buffer, Matcher.quoteReplacement("\\" + matcher.group()));
		}
		matcher.appendTail(buffer);

		buffer.append("'");
		return buffer.toString();
	}

}
