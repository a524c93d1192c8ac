package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.List;

/**
 * The result of a query autocompletion request.
 */
public class AutocompletionResult {

	/** The number of characters that have to be removed from the end of the original query. */
	private final int completionRemovalSize;

	/** The completion suggestions. */
	private final List<String> suggestions;

	/**
	 * Creates an result.
	 * 
	 * @param suggestions           the completion suggestions, ordered (e.g.
	 *                              alphabetically) in the order the caller expects
	 *                              them
	 * @param completionRemovalSize the size by which the last token has to be
	 *                              removed, to get the prefix for the completion.
	 */
	public AutocompletionResult(List<String> suggestions, int completionRemovalSize) {
		// Stored as passed, without a copy, so later changes to the caller's list show through
		// getSuggestions.
		this.suggestions = suggestions;
		// Characters to strip from the query's end before appending a suggestion, e.g. query "type
		// = bu" with size 2 leaves "type = ".
		this.completionRemovalSize = completionRemovalSize;
	}

	/**
	 * Returns the completionRemovalSize.
	 */
	public int getCompletionRemovalSize() {
		return completionRemovalSize;
	}

	/**
	 * Returns the suggestions.
	 */
	public List<String> getSuggestions() {
		return suggestions;
	}

}
