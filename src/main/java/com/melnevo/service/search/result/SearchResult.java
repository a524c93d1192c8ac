package com.melnevo.service.search.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Transport class passed to the UI for one search hit.
 */
public class SearchResult {

	private final String title;
	private final String url;
	private final String project;
	/** Stores {@link IResultInfo} objects. */
	protected final List<IResultInfo> infos = new ArrayList<>();
	private final List<SearchHitLocation> hits = new ArrayList<>();

	/**
	 * An Integer, so it stays null until a hit with known content sets it.
	 */
	private Integer firstSearchHitLine;

	/** Constructor. */
	public SearchResult(String title, String url, String project) {
		this.title = title;
		this.url = url;
		this.project = project;
	}

	/** Returns the title. */
	public String getTitle() {
		return title;
	}

	/** Returns the url. */
	public String getUrl() {
		return url;
	}

	/** Returns the project the hit is in. */
	public String getProject() {
		return project;
	}

	/** Adds a {@link IResultInfo} object to the result. */
	public void addInfo(IResultInfo info) {
		infos.add(info);
	}

	/** Adds a hit location to the result. */
	public void addHit(SearchHitLocation hit) {
		hits.add(hit);
	}

	/** Sets the line of the first search hit. */
	public void setFirstSearchHitLine(Integer firstSearchHitLine) {
		this.firstSearchHitLine = firstSearchHitLine;
	}

	/** Returns true if the hits collection is empty. */
	public boolean hitsAreEmpty() {
		return hits.isEmpty();
	}

}
