package com.melnevo.service.search.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue search result that separates hits in the subject from hits in the
 * description.
 */
public class IssueSearchResult extends SearchResult {

	private final List<SearchHitLocation> subjectHits = new ArrayList<>();
	private final List<SearchHitLocation> descriptionHits = new ArrayList<>();
	private final int subjectLength;

	/** Constructor. */
	public IssueSearchResult(String title, String url, String project, int subjectLength) {
		super(title, url, project);
		this.subjectLength = subjectLength;
	}

	@Override
	public void addInfo(IResultInfo info) {
		infos.add(info);
	}

	/**
	 * Hits go only to the subject and description lists and never to the inherited list, so
	 * hitsAreEmpty() stays true here.
	 */
	@Override
	public void addHit(SearchHitLocation hit) {
		// An offset equal to subjectLength still counts as subject. Example: with subject length
		// 10, offset 15 becomes description offset 15 - 10 - 1 = 4.
		if (hit.getOffset() > subjectLength) {
			// make the offset relative to the description by discounting the subject and one separator character
			descriptionHits.add(new SearchHitLocation(hit.getOffset() - subjectLength - 1, hit.getLength()));
		} else {
			subjectHits.add(hit);
		}
	}

}
