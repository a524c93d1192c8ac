package org.solmerio.engine.index.shared;

/**
 * Possible sorting options for commit authors.
 */
public enum ECommitAuthorSortingOrder {
	/**
	 * Declaration order fixes ordinal() and the order returned by values().
	 */
	TIME, NUMBER_OF_COMMITS, ALPHABETICALLY
}
