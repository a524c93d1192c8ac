package com.melnevo.service.search.result;

/** A failed search hit that can render search errors as a search result. */
public class ErrorSearchHit extends SearchHitBase {

	private final SearchResult searchResult;

	/**
	 * The result has an empty URL and project, and the exception message is its only text info.
	 */
	public ErrorSearchHit(String errorMsg, Exception e, double score) {
		super(score);
		this.searchResult = new SearchResult(errorMsg, "", "");
		this.searchResult.addInfo(new TextResultInfo(e.getMessage()));
	}

	@Override
	public SearchResult createSearchResult() {
		return searchResult;
	}
}
