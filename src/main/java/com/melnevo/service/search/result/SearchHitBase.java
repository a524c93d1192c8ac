package com.melnevo.service.search.result;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A hit represents one occurrence in the search index.
 * This class contains the relevance information and a
 * {@link #createSearchResult()} method that renders an internal hit as a
 * {@link SearchResult} that can be displayed as search result.
 */
public abstract class SearchHitBase implements Comparable<SearchHitBase> {

	/**
	 * Index relevance score hit has in the index, based on which we can
	 * calculate the relevancy order of search results.
	 */
	protected final double score;

	/** Constructor. */
	protected SearchHitBase(double score) {
		this.score = score;
	}

	@Override
	public int compareTo(SearchHitBase o) {
		// Arguments are swapped so that higher scores sort first.
		return Double.compare(o.score, score);
	}

	/** Creates a search result for this hit, which can be rendered. */
	public abstract SearchResult createSearchResult() throws StorageException;
}
